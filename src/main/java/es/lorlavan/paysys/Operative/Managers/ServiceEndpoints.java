/*
 * Maps the integer returned by RedCLSConfigurationLibrary.getiEntorno() to the service addresses
 * that the operative managers call, and checks a terminal's type and permissions before an
 * operation runs. Each getter is a stateless if-else chain that rereads the setting for every
 * comparison. Each chain ends in a catch-all branch, so any code it does not list, such as 2 or a
 * negative number, gets the payments.example host. The table differs per service, so a code listed
 * in one getter may fall to the default in another. Only getNamespaceUrl and getTpvpcUrl build URL
 * objects and can return null; the rest return plain strings.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Package-private with only static members. The getters keep no state of their own and read the
 * shared configuration on every call, so their results follow any change to the configured code at
 * once.
 */
class ServiceEndpoints {

    /*
     * Devuelve la URL para utilizar en el NameSpace
     */
    static URL getNamespaceUrl() {
        // Starts as null so that, if the URL constructor throws, the catch below only logs and the
        // method returns null; callers must allow for a null result.
        URL url = null;
        try {
            // Every branch builds the same namespace address, so codes 0, 1, 3 and any other value
            // all yield it.
            if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
                url = new URL("http://webservices.payments.example/");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
                url = new URL("http://webservices.payments.example/");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
                url = new URL("http://webservices.payments.example/");
            } else {
                url = new URL("http://webservices.payments.example/");
            }
        } catch (MalformedURLException mue) {
            // Logs and swallows the exception instead of rethrowing it, which is why the return
            // value can be null.
            Log.e("RedCLSManagerUtils", "MarformedURLException in \"dameURLNameSpace\"");
        }
        return url;
    }

    /*
     * Devuelve la URL para las peticiones iTPVPC
     */
    static URL getTpvpcUrl() {
        // Follows the same null-on-failure rule as getNamespaceUrl: a MalformedURLException is
        // logged and null is returned.
        URL url = null;
        try {
            // Each branch tests a distinct value, so branch order does not change the result.
            // Example: code 8 selects client-a.int with an explicit port 443, while code 2 matches
            // nothing and reaches the last URL.
            if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
                url = new URL("https://dev.payments.example:27443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
                url = new URL("https://int.payments.example:27443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
                url = new URL("https://cert.payments.example:29443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
                url = new URL("https://client-a.payments.example/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
                url = new URL("https://client-a.int.payments.example:443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
                url = new URL("https://client-b-int.payments.example:27443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
                url = new URL("https://client-b-cert.payments.example:29443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
                url = new URL("https://client-b.payments.example/TPV_PC/services/SerClsWSiTPVPC");
            } else {
                // Default for 2, 9 and any other unlisted code. No port is given, so the https
                // default applies.
                url = new URL("https://payments.example/TPV_PC/services/SerClsWSiTPVPC");
            }
        } catch (MalformedURLException mue) {
            Log.e("RedCLSManagerUtils", "MarformedURLException in \"dameURLiTPVPC\"");
        }
        return url;
    }

    /*
     * Devuelve la URL para las peticiones de Servicio de Firma
     */
    static String getSignatureServiceUrl() {
        String endPoint;
        // Only codes 0, 1 and 3 have their own hosts here. Codes 4 through 8 fall through to the
        // final address, unlike in getTpvpcUrl.
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            endPoint = "https://dev.payments.example:27443/firma/services/SerClsWSFirma";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            endPoint = "https://int.payments.example:27443/firma/services/SerClsWSFirma";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            endPoint = "https://cert.payments.example:29443/firma/services/SerClsWSFirma";
        } else {
            endPoint = "https://payments.example/firma/services/SerClsWSFirma";
        }
        return endPoint;
    }

    /*
     * Devuelve la URL para las peticiones de Servicio de Gestión de Boletas
     */

    static String getTicketManagementUrl() {
        String endPoint;
        // In this chain code 3 resolves to the int host on port 27443, and codes 4 and 8 share one
        // client-a host with no explicit port.
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            endPoint = "https://dev.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            endPoint = "https://int.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            endPoint = "https://int.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            endPoint = "https://client-b-int.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            // This service reaches client-b-cert on port 27443, while getTpvpcUrl uses 29443 for
            // that host; ports are set per getter and are not shared between chains.
            endPoint = "https://client-b-cert.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            endPoint = "https://client-b.payments.example/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            endPoint = "https://client-a.payments.example/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
            endPoint = "https://client-a.payments.example/TPV_PC/services/SerClsWSGestionBoletas";
        } else {
            endPoint = "https://payments.example/TPV_PC/services/SerClsWSGestionBoletas";
        }
        return endPoint;
    }

    /*
     * Devuelve la URL para las peticiones de Operaciones TaxFree
     */
    static String getTaxFreeOperationUrl() {
        String endPoint;
        // Codes 0, 1, 3 and 4 have branches here, and 1 and 3 share one test and the int host.
        // Codes 5 to 8 have no branch and go to the final address, whose explicit :443 is the port
        // https uses by default.
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            endPoint = "https://dev.payments.example:27443/TPV_PC/services/SerClsWSOperTaxFree";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1 || RedCLSConfigurationLibrary.getiEntorno() == 3) {
            endPoint = "https://int.payments.example:27443/TPV_PC/services/SerClsWSOperTaxFree";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            endPoint = "https://client-a.payments.example:443/TPV_PC/services/SerClsWSOperTaxFree";
        } else {
            endPoint = "https://payments.example:443/TPV_PC/services/SerClsWSOperTaxFree";
        }
        return endPoint;
    }

    /*
     * Devuelve la URL para las peticiones SOAP
     */
    static String getSoapRequestWsdlUrl() {
        String endPoint;
        // Returns the WSDL location, so every string ends in ?WSDL. The chain is not identical to
        // getSoapRequestUrl: code 8 maps to client-a.int here but to client-a there, so a host
        // change must be made in both methods.
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            endPoint = "https://dev.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            endPoint = "https://int.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            endPoint = "https://cert.payments.example:29443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            endPoint = "https://client-a.payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
            endPoint = "https://client-a.int.payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            endPoint = "https://client-b-int.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            endPoint = "https://client-b-cert.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            endPoint = "https://client-b.payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else {
            endPoint = "https://payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        }
        return endPoint;
    }

    /*
     * Devuelve la URL para las peticiones SOAP (sin WSDL)
     */
    static String getSoapRequestUrl() {
        // This chain is kept separately from getSoapRequestWsdlUrl. Codes 5, 6 and 7 use the same
        // hosts as there.
        String endPoint;
        // Gives the same addresses as the WSDL chain without the ?WSDL query, except that codes 4
        // and 8 both return the client-a host here.
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            endPoint = "https://dev.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            endPoint = "https://int.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            endPoint = "https://cert.payments.example:29443/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            endPoint = "https://client-a.payments.example/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
            endPoint = "https://client-a.payments.example/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            endPoint = "https://client-b-int.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            endPoint = "https://client-b-cert.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            endPoint = "https://client-b.payments.example/TPV_PC/services/SerClsWSPeticionSOAP";
        } else {
            endPoint = "https://payments.example/TPV_PC/services/SerClsWSPeticionSOAP";
        }
        return endPoint;
    }

    /*
     * Devuelve la URL para las peticiones de Consulta
     */
    static String getQueryServiceUrl() {
        String endPoint;
        // Codes 4 and 8 both map to the client-a host with no explicit port. The client-b int and
        // cert hosts use 27443, and the client-b host used for code 7 uses no port.
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            endPoint = "https://dev.payments.example:27443/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            endPoint = "https://int.payments.example:27443/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            endPoint = "https://cert.payments.example:29443/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            endPoint = "https://client-b-int.payments.example:27443/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            endPoint = "https://client-b-cert.payments.example:27443/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            endPoint = "https://client-b.payments.example/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            endPoint = "https://client-a.payments.example/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
            endPoint = "https://client-a.payments.example/TPV_PC/services/SerClsWSConsulta";
        } else {
            endPoint = "https://payments.example/TPV_PC/services/SerClsWSConsulta";
        }
        return endPoint;
    }

    /*
     * Devuelve la URL para las transacciones offline
     */
    static String getUploadFileUrl() {
        String endPoint;
        // There is no branch for codes 4 or 8, so both upload to the final host. This REST path
        // sits under TPV_PC_ModAdmin rather than TPV_PC.
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            endPoint = "https://dev.payments.example:27443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            endPoint = "https://int.payments.example:27443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            endPoint = "https://cert.payments.example:29443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            endPoint = "https://client-b-int.payments.example:27443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            endPoint = "https://client-b-cert.payments.example:27443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            endPoint = "https://client-b.payments.example/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";
        } else {
            endPoint = "https://payments.example/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";
        }
        return endPoint;
    }

    /*
     * Devuelve la URL para recordar la clave
     */
    static String getPasswordReminderUrl() {
        String endPoint;
        // Codes 1, 3, 5 and 6 all return the int host, and code 7 returns the same address as the
        // final branch, so only code 0 reaches the dev host.
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            endPoint = "https://dev.payments.example:27443/psa-front-end-web/management/gestionUsuario/v1/recordarPassword";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            endPoint = "https://int.payments.example:27443/psa-front-end-web/management/gestionUsuario/v1/recordarPassword";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            endPoint = "https://int.payments.example:27443/psa-front-end-web/management/gestionUsuario/v1/recordarPassword";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            endPoint = "https://int.payments.example:27443/psa-front-end-web/management/gestionUsuario/v1/recordarPassword";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            endPoint = "https://int.payments.example:27443/psa-front-end-web/management/gestionUsuario/v1/recordarPassword";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            endPoint = "https://payments.example/psa-front-end-web/management/gestionUsuario/v1/recordarPassword";
        } else {
            endPoint = "https://payments.example/psa-front-end-web/management/gestionUsuario/v1/recordarPassword";
        }
        return endPoint;
    }

    /*
     * Devuelve la URL para el cierre de turno
     */
    static String getCloseTurnUrl() {
        String endPoint;
        // Codes 0, 1, 3, 5, 6 and 8 all return the dev address: 0 through this branch and the rest
        // through the combined test below. Codes 4, 7 and any unlisted value get the
        // payments.example address.
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            endPoint = "https://dev.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/closeTurn";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1
                || RedCLSConfigurationLibrary.getiEntorno() == 3
                || RedCLSConfigurationLibrary.getiEntorno() == 5
                || RedCLSConfigurationLibrary.getiEntorno() == 6
                || RedCLSConfigurationLibrary.getiEntorno() == 8
        ) {
            endPoint = "https://dev.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/closeTurn";
        } else {
            endPoint = "https://payments.example/TPV_PC/services/rest/tpvpc/v1/closeTurn";
        }
        return endPoint;
    }

    /**
     * Validates the terminal according to the given parameters
     *
     * @param terminalData The terminal data
     * @param code         The expected terminal type
     * @param permisosStr  The needed permissions
     * @param response     The response object that contains the information relative to this request in case of error
     * @return True if the permissions are OK, false otherwise
     */
    static boolean validateTerminal(RedCLSTerminalData terminalData, int code, String permisosStr, RedCLSGenericOperativeResponse response) {
        // A null terminalData skips both checks, so the method returns true and leaves response
        // untouched. The response is used only on failure, and it must then be non-null. Example:
        // code 1 with a terminal of type 2 fills response with error 1022 and the text "Terminal
        // no válido (Esperado: 1, recibido 2)".
        if (terminalData != null && terminalData.getType() != code) {
            response.fillWithException(
                    RedCLSErrorCodes.getExceptionFromCode(1022,
                            "Terminal no válido (Esperado: " + code + ", recibido " + terminalData.getType() + ")")
            );
            // Returning here means a terminal of the wrong type never reaches the permission
            // check, so response receives at most one exception per call.
            return false;
        }

        // Reached only when the type already matches. permisosStr goes as a one-element list to
        // RedCLSVirtualManager.hasAllServices and is echoed in the text of error 1023.
        if (terminalData != null && !RedCLSVirtualManager.hasAllServices(terminalData, java.util.Arrays.asList(permisosStr))) {
            // Example: if permisosStr is "X" and hasAllServices rejects it, response gets error
            // 1023 with the text "El terminal no tiene los permisos necesarios (X)" and the caller
            // receives false.
            response.fillWithException(
                    RedCLSErrorCodes.getExceptionFromCode(1023, "El terminal no tiene los permisos necesarios (" + permisosStr + ")")
            );
            return false;
        }

        // True means either that the type matched and hasAllServices accepted the permission, or
        // that terminalData was null.
        return true;
    }
}
