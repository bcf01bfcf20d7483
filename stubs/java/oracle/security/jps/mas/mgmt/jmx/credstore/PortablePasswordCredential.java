/*
 * Stand-in for the credential store's password credential as it travels to the admin server:
 * a name and its password, as open data.
 */
package oracle.security.jps.mas.mgmt.jmx.credstore;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class PortablePasswordCredential {
    private static final String[] ITEMS = { "name", "password" };
    private final String name;
    private final char[] password;

    public PortablePasswordCredential(String name, char[] password) {
        this.name = name;
        this.password = password;
    }

    /** The credential's name and password under type, or under a type of its own when type is null. */
    public CompositeData toCompositeData(CompositeType type) throws OpenDataException {
        if (type == null)
            type = new CompositeType("PortablePasswordCredential", "a name and its password", ITEMS, ITEMS,
                                     new OpenType<?>[] { SimpleType.STRING, SimpleType.STRING });
        return new CompositeDataSupport(type, ITEMS, new Object[] { name, new String(password) });
    }
}
