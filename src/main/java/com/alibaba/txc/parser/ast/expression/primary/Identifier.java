package com.alibaba.txc.parser.ast.expression.primary;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A name as written (back-quotes kept), with its qualifier as parent: in db.t the node t has
 * parent db. A "*" in a select list is an Identifier too.
 */
public class Identifier implements Expression {

    private final Identifier parent;
    private final String idText;

    public Identifier(Identifier parent, String idText) {
        this.parent = parent;
        this.idText = idText;
    }

    public Identifier getParent() {
        return parent;
    }

    public String getIdText() {
        return idText;
    }

    /**
     * Upper-case name with the enclosing back-quotes removed and doubled back-quotes undone.
     */
    public String getIdTextUpUnescape() {
        String s = idText;
        // Only a name that both starts and ends with a back-quote is unwrapped: `a``b` becomes
        // A`B, and a lone ` stays as is.
        if (s.length() >= 2 && s.charAt(0) == '`' && s.charAt(s.length() - 1) == '`') {
            s = s.substring(1, s.length() - 1).replace("``", "`");
        }
        return s.toUpperCase();
    }

    /**
     * True for seq.NEXTVAL, the sequence form used as an inserted key value.
     */
    public boolean isSequenceNextval() {
        // Needs a qualifier, so a bare NEXTVAL does not count; `nextval` matches too, because the
        // check unescapes and upper-cases.
        return parent != null && "NEXTVAL".equals(getIdTextUpUnescape());
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // Prints the text as written, back-quotes kept, with parents joined recursively, e.g.
        // db.t.
        return parent == null ? idText : parent + "." + idText;
    }
}
