/*
 * Stand-in for the iTPVPC SOAP services (PinPad operations, payments, queries, refunds, tickets, close turn, offline upload, virtual POS), served by StandInServer.
 */
package es.lorlavan.paysys.standin;

class TpvpcStandIn {

    static void register(StandInServer server) {
    }
}
