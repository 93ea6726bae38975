/*
 * Carries a paged, date-bounded sales query for one merchant. The page, page size and both time
 * bounds default to 0 until set.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

/**
 * Filtro paginado de la consulta de ventas (cuerpo JSON de consultaVentas). numPag empieza en 0; fechas en ms.
 */
public class ConsultaVentasDTO {

    private String fuc;
    /**
     * numPag selects the page and elemPag its size. With numPag 2 and elemPag 20 the request asks
     * for the third page of 20.
     */
    private int numPag;
    private int elemPag;
    /**
     * Millisecond timestamps kept in longs; ints would overflow. Left at 0, a bound sits at the
     * epoch.
     */
    private long fechaInicio;
    private long fechaFin;

    public ConsultaVentasDTO() {
        super();
    }

    public String getFuc() {
        return fuc;
    }

    public void setFuc(String fuc) {
        this.fuc = fuc;
    }

    public int getNumPag() {
        return numPag;
    }

    public void setNumPag(int numPag) {
        this.numPag = numPag;
    }

    public int getElemPag() {
        return elemPag;
    }

    public void setElemPag(int elemPag) {
        this.elemPag = elemPag;
    }

    public long getFechaInicio() {
        return fechaInicio;
    }

    public void setFechaInicio(long fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public long getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(long fechaFin) {
        this.fechaFin = fechaFin;
    }
}
