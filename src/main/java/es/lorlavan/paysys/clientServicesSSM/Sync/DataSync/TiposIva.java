/*
 * Plain holder for a country code (codPais), a VAT id (idIva) and a percentage (porcIva), filled
 * by the full constructor or the setters and read back by the getters; the no-argument constructor
 * leaves all three at zero.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

public class TiposIva {

    private int codPais;
    private int idIva;
    private double porcIva;

    public TiposIva() {
        super();
    }

    public TiposIva(int codPais, int idIva, double porcIva) {
        this.codPais = codPais;
        this.idIva = idIva;
        this.porcIva = porcIva;
    }

    public int getCodPais() {
        return codPais;
    }

    public void setCodPais(int codPais) {
        this.codPais = codPais;
    }

    public int getIdIva() {
        return idIva;
    }

    public void setIdIva(int idIva) {
        this.idIva = idIva;
    }

    public double getPorcIva() {
        return porcIva;
    }

    public void setPorcIva(double porcIva) {
        this.porcIva = porcIva;
    }


}
