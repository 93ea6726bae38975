/*
 * Stand-in for the SSM sign-in server (/init, /registro, /login, /cambiopwd, /logTer, /mantenerSesion), served by StandInServer.
 */
package es.lorlavan.paysys.standin;

class SsmStandIn {

    static void register(StandInServer server) {
    }
}
