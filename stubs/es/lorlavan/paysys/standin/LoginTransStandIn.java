/*
 * Stand-in for the transparent-login, terms-and-conditions and password-reminder servers, served by StandInServer.
 */
package es.lorlavan.paysys.standin;

class LoginTransStandIn {

    static void register(StandInServer server) {
    }
}
