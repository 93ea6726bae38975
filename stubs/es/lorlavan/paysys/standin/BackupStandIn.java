/*
 * Stand-in for the backup cloud: an in-memory store of categories, products, sales, VAT types and units per merchant, served by StandInServer.
 */
package es.lorlavan.paysys.standin;

class BackupStandIn {

    static void register(StandInServer server) {
    }
}
