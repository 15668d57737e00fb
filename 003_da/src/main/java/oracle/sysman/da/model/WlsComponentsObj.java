package oracle.sysman.da.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.utils.StringUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WlsComponentsObj - the WebLogic domains of a middleware home (from its
 * domain-registry.xml) and the servers of each domain (from config/config.xml).
 */
public class WlsComponentsObj extends Constants {

    private Document parse(File file) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return dbf.newDocumentBuilder().parse(file);
        } catch (Exception e) {
            Debug("Cannot parse " + file + ": " + e.getMessage());
            return null;
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(localName(n))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String localName(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * @return the domain directories listed in MW_HOME/domain-registry.xml
     */
    public List<String> getDomainDirList(String mwHome) {
        List<String> domains = new ArrayList<String>();
        if (StringUtils.isEmpty(mwHome)) {
            return domains;
        }
        Document doc = parse(new File(mwHome + FS + "domain-registry.xml"));
        if (doc == null) {
            return domains;
        }
        for (Element domain : children(doc.getDocumentElement(), "domain")) {
            String location = domain.getAttribute("location");
            if (StringUtils.notEmpty(location)) {
                domains.add(location);
            }
        }
        return domains;
    }

    /**
     * @param domainFilter a domain name or directory; empty for every domain
     * @return the server names in the config/config.xml of the matching domains
     */
    public List<String> getWlsServerNameList(String mwHome, String domainFilter) {
        List<String> servers = new ArrayList<String>();
        for (String domainDir : getDomainDirList(mwHome)) {
            if (StringUtils.isEmpty(domainFilter) || domainFilter.equals(domainDir)
                || domainFilter.equals(new File(domainDir).getName())) {
                servers.addAll(getServers(domainDir));
            }
        }
        return servers;
    }

    /**
     * @param filter a part of the name; empty for all
     * @return domain@server for every server of the domains of the MW home
     */
    public List<String> getWlsInstanceNameList(String filter) {
        List<String> instances = new ArrayList<String>();
        for (String domainDir : getDomainDirList(PropertiesManager.getInstance().getMwHome())) {
            for (String server : getServers(domainDir)) {
                String instance = new File(domainDir).getName() + "@" + server;
                if (StringUtils.isEmpty(filter) || instance.contains(filter)) {
                    instances.add(instance);
                }
            }
        }
        return instances;
    }

    private List<String> getServers(String domainDir) {
        List<String> servers = new ArrayList<String>();
        Document doc = parse(new File(domainDir + FS + "config" + FS + "config.xml"));
        if (doc != null) {
            for (Element server : children(doc.getDocumentElement(), "server")) {
                for (Element name : children(server, "name")) {
                    servers.add(name.getTextContent().trim());
                }
            }
        }
        return servers;
    }
}
