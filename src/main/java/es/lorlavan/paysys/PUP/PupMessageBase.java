/*
 * Empty subclass through which the message builders reach the inherited static encoders.
 */
package es.lorlavan.paysys.PUP;

class PupMessageBase extends PupMessageBuilder {

}
