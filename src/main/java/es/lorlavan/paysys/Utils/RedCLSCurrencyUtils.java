package es.lorlavan.paysys.Utils;

import android.util.SparseArray;

/**
 * RedCLSCurrencyUtils
 * <p>
 * Transversal con métodos referentes a los distintos tipos de monedas que se puede usar.
 */
public class RedCLSCurrencyUtils {

    private static SparseArray<String> currencyNames = null;

    /*Contantes monedas*/
    public static final int CURRENCY_EURO = 978;
    public static final int CURRENCY_DOLAR = 840;
    public static final int CURRENCY_LIBRA = 826;
    public static final int CURRENCY_YENES = 392;

    public static final String CODE_EURO = "EUR";
    public static final String CODE_DOLAR = "USD";
    public static final String CODE_LIBRA = "GBP";
    public static final String CODE_YENES = "JPY";

    /**
     * Obtiene el código alfabético de la moneda pasando como filtro su código numérico.
     *
     * @param currencyNumber Código de la moneda (ej. 978 -> euros).
     *
     * @return Código alfabético de la moneda (ej. "EUR"),
     * o null si no hay ninguno para el código pasado por parámetro.
     */
    public static String getCurrencyCode(int currencyNumber) {
        return getCurrencyNames().get(currencyNumber);
    }

    private static SparseArray<String> getCurrencyNames() {

        if (currencyNames == null) {

            setCurrencyNames(new SparseArray<String>());

            getCurrencyNames().put(CURRENCY_EURO, CODE_EURO);
            getCurrencyNames().put(CURRENCY_DOLAR, CODE_DOLAR);
            getCurrencyNames().put(CURRENCY_LIBRA, CODE_LIBRA);
            getCurrencyNames().put(CURRENCY_YENES, CODE_YENES);
        }

        return currencyNames;
    }

    private static void setCurrencyNames(SparseArray<String> currencyNames) {
        RedCLSCurrencyUtils.currencyNames = currencyNames;
    }
}
