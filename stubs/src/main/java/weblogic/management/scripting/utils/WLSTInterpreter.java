/*
 * Stand-in for WebLogic's weblogic.management.scripting.utils.WLSTInterpreter
 * (not served by any registry). Written from the calls of this project only.
 * A Jython InteractiveInterpreter with the offline WLST commands the project
 * runs, defined in Python at start:
 *   readDomain(dir)  reads dir/config/config.xml into a tree: an element with
 *                    named children (server, cluster, app-deployment, ...) is a
 *                    folder (Servers, Clusters, AppDeployments), a text element an
 *                    attribute (listen-port -> ListenPort);
 *   ls([path]), cd(path), get(attr), pwd(), closeDomain(), help();
 *   connect(user, password[, url])  online mode: no WebLogic server here, it raises.
 */
package weblogic.management.scripting.utils;

import org.python.util.InteractiveInterpreter;

public class WLSTInterpreter extends InteractiveInterpreter {

    private static final String PRELUDE =
        "from javax.xml.parsers import DocumentBuilderFactory as _DBF\n" +
        "from java.io import File as _File\n" +
        "_wlst = {'root': None, 'path': []}\n" +
        "def _camel(tag):\n" +
        "    return ''.join([p[:1].upper() + p[1:] for p in tag.split('-')])\n" +
        "def _plural(name):\n" +
        "    if name.endswith('s'):\n" +
        "        return name + 'es'\n" +
        "    if name.endswith('y'):\n" +
        "        return name[:-1] + 'ies'\n" +
        "    return name + 's'\n" +
        "def _elements(node):\n" +
        "    kids = node.getChildNodes()\n" +
        "    return [kids.item(i) for i in range(kids.getLength()) if kids.item(i).getNodeType() == 1]\n" +
        "def _build(node):\n" +
        "    folder = {'attrs': {}, 'folders': {}}\n" +
        "    for e in _elements(node):\n" +
        "        sub = _elements(e)\n" +
        "        if sub:\n" +
        "            child = _build(e)\n" +
        "            name = child['attrs'].get('Name', e.getNodeName())\n" +
        "            folder['folders'].setdefault(_plural(_camel(e.getNodeName())), {})[name] = child\n" +
        "        else:\n" +
        "            folder['attrs'][_camel(e.getNodeName())] = e.getTextContent().strip()\n" +
        "    return folder\n" +
        "def readDomain(domainDir):\n" +
        "    f = _File(domainDir, 'config' + _File.separator + 'config.xml')\n" +
        "    if not f.canRead():\n" +
        "        raise ValueError('readDomain: no domain config at ' + f.getPath())\n" +
        "    doc = _DBF.newInstance().newDocumentBuilder().parse(f)\n" +
        "    _wlst['root'] = _build(doc.getDocumentElement())\n" +
        "    _wlst['path'] = []\n" +
        "    print 'Domain ' + str(_wlst['root']['attrs'].get('Name', domainDir)) + ' read from ' + f.getPath()\n" +
        "def closeDomain():\n" +
        "    _wlst['root'] = None\n" +
        "    _wlst['path'] = []\n" +
        "def _walk(path):\n" +
        "    if _wlst['root'] is None:\n" +
        "        raise ValueError('No domain read: use readDomain(dir) first')\n" +
        "    parts = list(_wlst['path'])\n" +
        "    if path.startswith('/'):\n" +
        "        parts = []\n" +
        "    for p in [x for x in path.split('/') if x and x != '.']:\n" +
        "        if p == '..':\n" +
        "            parts = parts[:-1]\n" +
        "        else:\n" +
        "            parts.append(p)\n" +
        "    node = _wlst['root']\n" +
        "    for i in range(len(parts)):\n" +
        "        if i % 2 == 0:\n" +
        "            if parts[i] not in node['folders']:\n" +
        "                raise ValueError('No such folder: /' + '/'.join(parts[:i + 1]))\n" +
        "            node = {'attrs': {}, 'folders': {}, 'names': node['folders'][parts[i]]}\n" +
        "        else:\n" +
        "            if parts[i] not in node['names']:\n" +
        "                raise ValueError('No such bean: /' + '/'.join(parts[:i + 1]))\n" +
        "            node = node['names'][parts[i]]\n" +
        "    return parts, node\n" +
        "def pwd():\n" +
        "    return '/' + '/'.join(_wlst['path'])\n" +
        "def cd(path):\n" +
        "    parts, node = _walk(path)\n" +
        "    _wlst['path'] = parts\n" +
        "    return '/' + '/'.join(parts)\n" +
        "def ls(path=''):\n" +
        "    parts, node = _walk(path)\n" +
        "    lines = []\n" +
        "    if 'names' in node:\n" +
        "        for n in sorted(node['names'].keys()):\n" +
        "            lines.append('dr--   ' + n)\n" +
        "    else:\n" +
        "        for n in sorted(node['folders'].keys()):\n" +
        "            lines.append('dr--   ' + n)\n" +
        "        for n in sorted(node['attrs'].keys()):\n" +
        "            lines.append('-r--   %-30s %s' % (n, node['attrs'][n]))\n" +
        "    text = '\\n'.join(lines)\n" +
        "    print text\n" +
        "    return text\n" +
        "def get(attr):\n" +
        "    parts, node = _walk('')\n" +
        "    return node['attrs'].get(attr)\n" +
        "def connect(username='weblogic', password='', url='t3://localhost:7001'):\n" +
        "    raise RuntimeError('connect(' + username + ', ' + url + '): online WLST needs a running WebLogic server, none is available')\n" +
        "def help(topic=''):\n" +
        "    print 'WLST offline commands: readDomain(dir), closeDomain(), ls([path]), cd(path), get(attr), pwd(), connect(user, password[, url])'\n";

    public WLSTInterpreter() {
        super();
        exec(PRELUDE);
    }
}
