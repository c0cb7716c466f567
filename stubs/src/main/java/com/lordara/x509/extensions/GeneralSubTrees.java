// Stand-in for the outside X.509 toolkit's GeneralSubTrees: the base names of name-constraint subtrees.
package com.lordara.x509.extensions;

import java.util.Vector;

import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.GeneralNameInterface;

public class GeneralSubTrees extends Vector<GeneralName>
{
    public GeneralName getName(int i)
    {
        return elementAt(i);
    }

    /**
     * The names both sets permit. A type only one set constrains keeps that set's names; for a
     * type both constrain, the narrower of each pair that nests is kept.
     */
    public GeneralSubTrees intersect(GeneralSubTrees other)
    {
        GeneralSubTrees result = new GeneralSubTrees();
        for (GeneralName a : this) {
            if (!other.hasType(a.getType()))
                result.add(a);
        }
        for (GeneralName b : other) {
            if (!hasType(b.getType()))
                result.add(b);
        }
        for (GeneralName a : this) {
            for (GeneralName b : other) {
                int state = a.getGeneralNameInterface().constrains(b.getGeneralNameInterface());
                if (state == GeneralNameInterface.NAME_MATCH || state == GeneralNameInterface.NAME_WITHIN) {
                    if (!result.contains(a))
                        result.add(a);
                } else if (state == GeneralNameInterface.NAME_WIDENS && !result.contains(b)) {
                    result.add(b);
                }
            }
        }
        return result;
    }

    private boolean hasType(int type)
    {
        for (GeneralName g : this) {
            if (g.getType() == type)
                return true;
        }
        return false;
    }

    /** Adds the other set's names to this one. */
    public void union(GeneralSubTrees other)
    {
        for (GeneralName b : other) {
            if (!contains(b))
                add(b);
        }
    }

    public void toString(StringBuffer buf, int indent)
    {
        for (GeneralName g : this) {
            for (int i = 0; i < indent; i++)
                buf.append('\t');
            buf.append('[').append(g.getType()).append("] ").append(g).append('\n');
        }
    }
}
