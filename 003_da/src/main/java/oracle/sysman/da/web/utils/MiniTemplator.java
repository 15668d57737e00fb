package oracle.sysman.da.web.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MiniTemplator - the HTML page templates of the web UI.
 * <p>
 * A template is text with variables <code>${NAME}</code> and blocks
 * <code>&lt;!-- $BeginBlock name --&gt; ... &lt;!-- $EndBlock name --&gt;</code>
 * (blocks may nest).<br>
 * setVariable sets a variable's value for what follows; addBlock adds one copy of a
 * block, with the variable values of that moment (and the copies of its inner blocks
 * added since). generateOutput returns the template with the values and the blocks added;
 * a block never added is left out.<br>
 * Setting a variable or adding a block the template does not have throws, unless the
 * variable is set as optional.
 * <p>
 * MiniTemplator t = new MiniTemplator.Builder().build(url);
 */
public class MiniTemplator {

    /** The template text is not well formed (unbalanced or misnamed block tags). */
    public static class TemplateSyntaxException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public TemplateSyntaxException(String msg) {
            super("Syntax error in template: " + msg);
        }
    }

    /** A variable that the template does not have. */
    public static class VariableNotDefinedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public VariableNotDefinedException(String name) {
            super("Variable \"" + name + "\" not defined in template.");
        }
    }

    /** A block that the template does not have. */
    public static class BlockNotDefinedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public BlockNotDefinedException(String name) {
            super("Block \"" + name + "\" not defined in template.");
        }
    }

    /** Reads a template. */
    public static class Builder {

        public MiniTemplator build(URL templateUrl) throws IOException, TemplateSyntaxException {
            InputStream in = templateUrl.openStream();
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
                return new MiniTemplator(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        }
    }

    private static final Pattern TAG = Pattern.compile(
        "\\$\\{([A-Za-z0-9_.]+)\\}|<!--\\s*\\$(BeginBlock|EndBlock)\\s+([A-Za-z0-9_]+)\\s*-->");

    /** a piece of a block: text, a variable, or an inner block */
    private static class Part {
        final String text;
        final String variable;
        final Block block;

        Part(String text, String variable, Block block) {
            this.text = text;
            this.variable = variable;
            this.block = block;
        }
    }

    private static class Block {
        final String name;
        final Block parent;
        final List<Part> parts = new ArrayList<Part>();
        final List<Instance> pending = new ArrayList<Instance>();   // copies not yet taken by the parent

        Block(String name, Block parent) {
            this.name = name;
            this.parent = parent;
        }
    }

    /** one copy of a block: its variable values and the copies of its inner blocks */
    private static class Instance {
        final Map<String, String> values;
        final Map<Block, List<Instance>> inner = new HashMap<Block, List<Instance>>();

        Instance(Map<String, String> values) {
            this.values = values;
        }
    }

    private final Block main = new Block("", null);
    private final Map<String, Block> blocks = new HashMap<String, Block>();
    private final Set<String> variables = new HashSet<String>();
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    private MiniTemplator(String template) {
        Block current = main;
        Matcher m = TAG.matcher(template);
        int pos = 0;
        while (m.find()) {
            if (m.start() > pos) {
                current.parts.add(new Part(template.substring(pos, m.start()), null, null));
            }
            pos = m.end();
            if (m.group(1) != null) {
                variables.add(m.group(1));
                current.parts.add(new Part(null, m.group(1), null));
            } else if ("BeginBlock".equals(m.group(2))) {
                String name = m.group(3);
                if (blocks.containsKey(name)) {
                    throw new TemplateSyntaxException("block \"" + name + "\" defined twice");
                }
                Block b = new Block(name, current);
                blocks.put(name, b);
                current.parts.add(new Part(null, null, b));
                current = b;
            } else {
                if (!m.group(3).equals(current.name)) {
                    throw new TemplateSyntaxException("$EndBlock " + m.group(3) + " does not close block \"" + current.name + "\"");
                }
                current = current.parent;
            }
        }
        if (current != main) {
            throw new TemplateSyntaxException("block \"" + current.name + "\" not closed");
        }
        if (pos < template.length()) {
            main.parts.add(new Part(template.substring(pos), null, null));
        }
    }

    public void setVariable(String name, String value) throws VariableNotDefinedException {
        setVariable(name, value, false);
    }

    public void setVariable(String name, int value) throws VariableNotDefinedException {
        setVariable(name, Integer.toString(value), false);
    }

    /**
     * @param optional when true, a variable the template does not have is ignored
     */
    public void setVariable(String name, String value, boolean optional) throws VariableNotDefinedException {
        if (!variables.contains(name)) {
            if (optional) {
                return;
            }
            throw new VariableNotDefinedException(name);
        }
        values.put(name, value == null ? "" : value);
    }

    /** adds a copy of the block with the current variable values */
    public void addBlock(String name) throws BlockNotDefinedException {
        Block b = blocks.get(name);
        if (b == null) {
            throw new BlockNotDefinedException(name);
        }
        Instance inst = new Instance(new HashMap<String, String>(values));
        takeInner(b, inst);
        b.pending.add(inst);
    }

    /** the text of the template with the values set and the blocks added */
    public String generateOutput() {
        Instance root = new Instance(new HashMap<String, String>(values));
        takeInner(main, root);
        StringBuilder out = new StringBuilder();
        write(main, root, out);
        // blocks added only once: the output may be generated again with the same copies
        restore(main, root);
        return out.toString();
    }

    private void takeInner(Block b, Instance inst) {
        for (Part p : b.parts) {
            if (p.block != null) {
                inst.inner.put(p.block, new ArrayList<Instance>(p.block.pending));
                p.block.pending.clear();
            }
        }
    }

    private void restore(Block b, Instance inst) {
        for (Map.Entry<Block, List<Instance>> e : inst.inner.entrySet()) {
            e.getKey().pending.addAll(e.getValue());
        }
    }

    private void write(Block b, Instance inst, StringBuilder out) {
        for (Part p : b.parts) {
            if (p.text != null) {
                out.append(p.text);
            } else if (p.variable != null) {
                String v = inst.values.get(p.variable);
                if (v != null) {
                    out.append(v);
                }
            } else {
                List<Instance> copies = inst.inner.get(p.block);
                if (copies != null) {
                    for (Instance c : copies) {
                        write(p.block, c, out);
                    }
                }
            }
        }
    }
}
