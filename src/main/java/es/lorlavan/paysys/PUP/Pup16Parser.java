package es.lorlavan.paysys.PUP;

/**
 * PUP version 16 reads every message with the layouts of Pup14Parser, 0100 and 0102 included
 * (those of PupResponseParser).
 */
class Pup16Parser extends PupResponseParser {

}
