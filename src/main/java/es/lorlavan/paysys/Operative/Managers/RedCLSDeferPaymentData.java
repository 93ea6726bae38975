package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Clase que gestiona el procesado de las respuestas que vienen con la respuesta a una consulta de pago aplazado.
 *
 */
public class RedCLSDeferPaymentData implements Serializable {
    /**
     * Keep this fixed while the serialized form of the class is unchanged.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Lista de opciones para el pgo aplazado.
     */
    private List<RedCLSDeferPaymentOption> paymentOptions = null;

    /**
     * Constructor de la clase.
     * @param data Cadena con el XML de respuesta desde el cunal se extraera la informacion del pago aplazado.
     * @param type Tipo de formato del XML de entrada.
     */
    RedCLSDeferPaymentData(String data, int type) {
        super();
        // The type chooses the parser. Any value other than 1, 2 or 3 leaves the option list
        // empty.
        switch (type) {
            case 1:
                this.parseTypeOneXml(data);
                break;
            case 2:
                this.parseTypeTwoXml(data);
                break;
            case 3:
                this.parseTypeThreeXml(data);
                break;
            default:
                break;
        }

    }

    /**
     * Metodo que procesa un XML con formato TYPE-1 para ser mostrado en la vista de pago aplazado.
     * @param data Cadena con el XML de informacion sobre el pago aplazado.
     */
    private void parseTypeOneXml(String data) {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // No se admiten DOCTYPE ni entidades externas en la respuesta
        try {
            // If the parser rejects this feature, fall back to leaving entity references
            // unexpanded.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            factory.setExpandEntityReferences(false);
        }

        try {

            DocumentBuilder builder = factory.newDocumentBuilder();
            // getBytes uses the platform default charset. A null string throws here and is handled
            // by the catch below. Whitespace between tags is dropped, so an indented response
            // gives the same children as a compact one.
            Document doc = builder.parse(new ByteArrayInputStream(data.replaceAll(">\\s+<", "><").getBytes()));

            NodeList list = doc.getElementsByTagName("PagoAplazado");
            // Exactly one PagoAplazado element must exist anywhere in the document. None or
            // several leaves the list empty.
            if (list.getLength() != 1 || !list.item(0).getNodeName().equalsIgnoreCase("PagoAplazado")) {
                return;
            } else {
                NodeList nodes = list.item(0).getChildNodes();
                // The first child must be an element. An empty PagoAplazado makes this lookup
                // throw, and the catch below ends the parse.
                NamedNodeMap attributes = nodes.item(0).getAttributes();
                if (attributes.getNamedItem("tipo") != null) {
                    for (int i = 0; i < nodes.getLength(); i++) {
                        if (nodes.item(i).getNodeName().equalsIgnoreCase("Plazo")) {
                            int id = -1;
                            String option = "";
                            String deferPaymentCode = "";
                            NodeList list2 = nodes.item(i).getChildNodes();
                            for (int j = 0; j < list2.getLength(); j++) {
                                Node current = list2.item(j);
                                if (current.getNodeName().equalsIgnoreCase("MesesPlazo")) {
                                    id = j;
                                    deferPaymentCode = RedCLSXmlParser.secureGetNodeValue(current);
                                } else {
                                    option += current.getNodeName() + ": " + RedCLSXmlParser.secureGetNodeValue(current) + "\n";
                                }
                            }
                            this.getPaymentOptions().add(new RedCLSDeferPaymentOption(id, option, deferPaymentCode));
                        }
                    }
                }

                // Attribute names and values are written to the log at error level.
                for (int j = 0; j < attributes.getLength(); j++) {
                    Log.e("node name", attributes.item(j).getNodeName());
                    Log.e("node value", attributes.item(j).getNodeValue());
                }
                // Only a single Tipo1 child is handled this way; any other content goes to the
                // else branch.
                if(nodes.getLength()==1 && nodes.item(0).getNodeName().equalsIgnoreCase("Tipo1")){
                    NodeList list2 = nodes.item(0).getChildNodes();
                    for (int i = 0; i < list2.getLength(); i++) {
                        Node current = list2.item(i);
                        if (current.getNodeName().equalsIgnoreCase("CodigoFraccionamiento")) {

                            // id stays -1 when the attribute is missing. A non-numeric id throws
                            // from parseInt, which stops the parse; options added before it
                            // remain.
                            int id = -1;
                            String optionText = null;
                            Node idNode = current.getAttributes().getNamedItem("id");
                            if(idNode!=null){
                                if(idNode.getNodeValue()!=null)
                                    id = Integer.parseInt(idNode.getNodeValue());
                                else
                                    Log.i("RedCLSDeferPaymentData","El atributo idno tiene valor o es null");
                            }else
                                Log.i("RedCLSDeferPaymentData","No se ha encontrado el atributo id");

                            Node optionTextNode = current.getAttributes().getNamedItem("textoCodigoPlazos");
                            if(optionTextNode!=null)
                                if(optionTextNode.getNodeValue()!=null)
                                    optionText = optionTextNode.getNodeValue();
                                else
                                    Log.i("RedCLSDeferPaymentData","El atributo textoCodigoPlazosno tiene valor o es null");
                            else
                                Log.i("RedCLSDeferPaymentData","No se ha encontrado el atributo textoCodigoPlazos");

                            // The option code is the element's own text content.
                            String deferPaymentCode = RedCLSXmlParser.secureGetNodeValue(current);
                            this.getPaymentOptions().add(new RedCLSDeferPaymentOption(id, optionText, deferPaymentCode));
                        }
                    }
                }else{

                    // Otherwise the first child's text becomes an intro-text option.
                    Node node = nodes.item(0);
                    if(node!=null)
                        this.getPaymentOptions().add(new RedCLSDeferPaymentOption(RedCLSXmlParser.secureGetNodeValue(node)));
                }
            }

        } catch (Exception e) {
            // Every parse failure is only logged. The list keeps whatever options were added
            // before the failure.
            Log.e("RedCLSDeferPaymentData", "Exception parse response: " + e.getLocalizedMessage());
        }
    }

    /**
     * Metodo que procesa un XML con formato TYPE-2 para ser mostrado en la vista de pago aplazado.
     * @param response Cadena con el XML de informacion sobre el pago aplazado.
     */
    private void parseTypeTwoXml(String response) {

        // Type 2 reads CodigoFraccionamiento elements that are direct children of PagoAplazado.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // No se admiten DOCTYPE ni entidades externas en la respuesta
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            factory.setExpandEntityReferences(false);
        }

        try {

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(response.getBytes()));

            NodeList list = doc.getElementsByTagName("PagoAplazado");
            if (list.getLength() != 1 || !list.item(0).getNodeName().equalsIgnoreCase("PagoAplazado")) {
                return;
            } else {
                NodeList nodes = list.item(0).getChildNodes();

                // Whitespace text nodes fail the name check and are skipped.
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeName().equalsIgnoreCase("CodigoFraccionamiento")) {
                        int id = -1;
                        String optionText = null;
                        Node idNode = node.getAttributes().getNamedItem("id");
                        if(idNode!=null){
                            if(idNode.getNodeValue()!=null)
                                id = Integer.parseInt(idNode.getNodeValue());
                            else
                                Log.i("RedCLSDeferPaymentData","El atributo idno tiene valor o es null");
                        }else
                            Log.i("RedCLSDeferPaymentData","No se ha encontrado el atributo id");

                        Node optionTextNode = node.getAttributes().getNamedItem("textoCodigoPlazos");
                        if(optionTextNode!=null)
                            if(optionTextNode.getNodeValue()!=null)
                                optionText = optionTextNode.getNodeValue();
                            else
                                Log.i("RedCLSDeferPaymentData","El atributo textoCodigoPlazosno tiene valor o es null");
                        else
                            Log.i("RedCLSDeferPaymentData","No se ha encontrado el atributo textoCodigoPlazos");

                        String deferPaymentCode = RedCLSXmlParser.secureGetNodeValue(node);
                        this.getPaymentOptions().add(new RedCLSDeferPaymentOption(id, optionText, deferPaymentCode));
                    }
                }
            }

        } catch (Exception e) {
            Log.e("RedCLSDeferPaymentData", "Exception parse response: " + e.getLocalizedMessage());
        }
    }

    /**
     * Metodo que procesa un XML con formato TYPE-3 para ser mostrado en la vista de pago aplazado.
     * @param data Cadena con el XML de informacion sobre el pago aplazado.
     */
    private void parseTypeThreeXml(String data) {

        // Type 3 follows exactly the same rules as type 2.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // No se admiten DOCTYPE ni entidades externas en la respuesta
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            factory.setExpandEntityReferences(false);
        }

        try {

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(data.getBytes()));

            NodeList list = doc.getElementsByTagName("PagoAplazado");
            if (list.getLength() != 1 || !list.item(0).getNodeName().equalsIgnoreCase("PagoAplazado")) {
                return;
            } else {
                NodeList nodes = list.item(0).getChildNodes();

                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeName().equalsIgnoreCase("CodigoFraccionamiento")) {
                        int id = -1;
                        String optionText = null;
                        Node idNode = node.getAttributes().getNamedItem("id");
                        if(idNode!=null){
                            if(idNode.getNodeValue()!=null)
                                id = Integer.parseInt(idNode.getNodeValue());
                            else
                                Log.i("RedCLSDeferPaymentData","El atributo idno tiene valor o es null");
                        }else
                            Log.i("RedCLSDeferPaymentData","No se ha encontrado el atributo id");

                        Node optionTextNode = node.getAttributes().getNamedItem("textoCodigoPlazos");
                        if(optionTextNode!=null)
                            if(optionTextNode.getNodeValue()!=null)
                                optionText = optionTextNode.getNodeValue();
                            else
                                Log.i("RedCLSDeferPaymentData","El atributo textoCodigoPlazosno tiene valor o es null");
                        else
                            Log.i("RedCLSDeferPaymentData","No se ha encontrado el atributo textoCodigoPlazos");

                        String deferPaymentCode = RedCLSXmlParser.secureGetNodeValue(node);
                        this.getPaymentOptions().add(new RedCLSDeferPaymentOption(id, optionText, deferPaymentCode));
                    }

                }
            }

        } catch (Exception e) {
            Log.e("RedCLSDeferPaymentData", "Exception parse response: " + e.getLocalizedMessage());
        }
    }






    /**
     * Metodo que comprueba si una cadena introducida coincide con un codigo de momento de pago.
     * @param deferPaymentCode Codigo momento de pago a comprobar.
     * @return Boolean devolviendo true si el codigo de momento de pago existe.
     */
    boolean hasDeferPaymentCode(String deferPaymentCode) {
        // Linear search. The result is true when the loop broke before the end. Matching is exact
        // and case-sensitive.
        int i = 0;
        while (i < this.getPaymentOptions().size()) {
            String code = this.getPaymentOptions().get(i).getDeferPaymentCode();
            if (code != null && code.equals(deferPaymentCode)) {
                break;
            }
            i++;
        }
        return (i < this.getPaymentOptions().size());
    }

    /**
     * Metodo que devuelve la lista de objetos de momento de pago.
     * @return La lista de objetos de momento de pago.
     */
    public List<RedCLSDeferPaymentOption> getPaymentOptions() {
        // Created lazily, so this never returns null. Parsers add to the returned list directly.
        if (this.paymentOptions == null) {
            this.paymentOptions = new ArrayList<RedCLSDeferPaymentOption>();
        }
        return this.paymentOptions;
    }

}
