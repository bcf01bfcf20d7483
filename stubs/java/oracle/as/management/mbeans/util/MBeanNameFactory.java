/*
 * Stand-in for the host framework's MBean naming: the object name of a component's proxy MBean.
 */
package oracle.as.management.mbeans.util;

public class MBeanNameFactory {

    public static String getProxyMBeanName(String instanceName, String componentName) {
        return "oracle.as.management.mbeans:instancename=" + instanceName
            + ",componentname=" + componentName + ",type=ComponentProxy";
    }
}
