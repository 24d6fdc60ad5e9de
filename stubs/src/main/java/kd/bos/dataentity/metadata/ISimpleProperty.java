// Stand-in for the platform's simple property metadata: name, column alias and java.sql.Types code.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty {

    String getName();

    String getAlias();

    int getDbType();
}
