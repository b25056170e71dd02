/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.deploy;

import java.util.List;

/**
 * A parsed module: name, uses and imports, the statements with their line numbers, the original text, and
 * the uri, archive name and user object set by the caller.
 */
public class Module {
    private final String name;
    private final List<String> uses;
    private final List<String> imports;
    private final List<Item> items;
    private final String moduleText;
    private String uri;
    private String archiveName;
    private Object userObject;

    public Module(String name, List<String> uses, List<String> imports, List<Item> items, String moduleText) {
        this.name = name;
        this.uses = uses;
        this.imports = imports;
        this.items = items;
        this.moduleText = moduleText;
    }

    /**
     * @return the declared name, null when the text has no "module" line
     */
    public String getName() {
        return name;
    }

    public List<String> getUses() {
        return uses;
    }

    public List<String> getImports() {
        return imports;
    }

    public List<Item> getItems() {
        return items;
    }

    public String getModuleText() {
        return moduleText;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getArchiveName() {
        return archiveName;
    }

    public void setArchiveName(String archiveName) {
        this.archiveName = archiveName;
    }

    public Object getUserObject() {
        return userObject;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    /**
     * One statement of the module and the line it starts on.
     */
    public static class Item {
        private final String expression;
        private final int lineNumber;

        public Item(String expression, int lineNumber) {
            this.expression = expression;
            this.lineNumber = lineNumber;
        }

        public String getExpression() {
            return expression;
        }

        public int getLineNumber() {
            return lineNumber;
        }
    }
}
