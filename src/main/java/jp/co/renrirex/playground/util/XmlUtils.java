/*
 * Small DOM helpers that turn element lookups into Java lists, either across all descendants or
 * restricted to direct children.
 */
package jp.co.renrirex.playground.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {

    public static List<Element> getDirectChildrenByTagName(Element element,String tagName){
        // getElementsByTagName matches descendants at every depth, so the parent check below keeps
        // only those sitting directly under element.
        NodeList list = element.getElementsByTagName(tagName);
        List<Element> result = new ArrayList<Element>();
        for(int i=0; i<list.getLength(); i++){
            if(list.item(i).getParentNode().equals(element)){
                result.add((Element) list.item(i));
            }
        }
        return result;
    }

    public static Element getDirectFirstChildByTagName(Element element,String tagName){
        Node node = element.getFirstChild();
        // Walks only the immediate sibling chain, skipping text and comment nodes, and returns
        // null when no child element has the tag.
        while (node != null) {
            if (node instanceof Element && tagName.equals(node.getNodeName())) {
                return (Element) node;
            }
            node = node.getNextSibling();
        }
        return null;
    }

    public static List<Element> getElementsByTagName(Element element,String tagName) {
        NodeList list = element.getElementsByTagName(tagName);
        List<Element> result = new ArrayList<Element>();
        for(int i=0; i<list.getLength(); i++){
            result.add((Element) list.item(i));
        }
        return result;
    }
}
