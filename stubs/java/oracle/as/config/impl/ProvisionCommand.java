/*
 * Stand-in for the host provisioning framework's command line. It creates the component and its
 * properties, runs one job and prints what the job filled in:
 *   create|register|update|remove -oracleHome DIR -oracleInstance DIR -componentName NAME
 *     [-adminHost H -adminPort P -adminUser U -adminPassword W -protocol t3|t3s -wlsConnectPropertiesPath F]
 *     [-propertyName value]...   (each goes to the properties setter of that name, case aside)
 */
package oracle.as.config.impl;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.as.config.DomainConnectionInfo;
import oracle.as.config.ProvisionException;
import oracle.as.config.ProxyMBeanRegistrationInfo;
import oracle.webcache.provision.WebCacheComponentImpl;
import oracle.webcache.provision.WebCacheComponentPropertiesImpl;

/**
 * Parses a verb then -name value pairs, so the argument count must be odd; admin options become a
 * DomainConnectionInfo whose port is parsed only when -adminHost is given, and every leftover
 * option goes by reflection to a matching one-argument setter of a web cache properties object. It
 * then builds the web cache component, runs the chosen job, prints the registration info and
 * recorded ports and returns 0, or prints the error and its causes and returns 1.
 */
public class ProvisionCommand {
    private static final String USAGE = "usage: create|register|update|remove -oracleHome DIR"
        + " -oracleInstance DIR -componentName NAME [-name value]...";

    public static void main(String[] args) throws ReflectiveOperationException {
        System.exit(run(args, System.out));
    }

    public static int run(String[] args, PrintStream out) throws ReflectiveOperationException {
        try {
            if (args.length % 2 == 0)
                throw new IllegalArgumentException(USAGE);
            Map<String, String> options = new LinkedHashMap<String, String>();
            for (int i = 1; i < args.length; i += 2) {
                if (!args[i].startsWith("-"))
                    throw new IllegalArgumentException(USAGE);
                options.put(args[i].substring(1), args[i + 1]);
            }
            String adminHost = options.remove("adminHost");
            String adminPort = options.remove("adminPort");
            DomainConnectionInfo connection = new DomainConnectionInfo(adminHost,
                adminHost == null ? 0 : Integer.parseInt(adminPort), options.remove("adminUser"),
                options.remove("adminPassword"), options.remove("protocol"), options.remove("wlsConnectPropertiesPath"));
            File oracleHome = Paths.get(required(options, "oracleHome")).toAbsolutePath().normalize().toFile();
            File oracleInstance = Paths.get(required(options, "oracleInstance")).toAbsolutePath().normalize().toFile();
            String componentName = required(options, "componentName");

            WebCacheComponentPropertiesImpl properties = new WebCacheComponentPropertiesImpl();
            for (Map.Entry<String, String> option : options.entrySet())
                setProperty(properties, option.getKey(), option.getValue());
            properties.setOracleHome(oracleHome);
            properties.setInstanceName(oracleInstance.getName());
            properties.setComponentName(componentName);

            OracleASComponentBaseImpl component =
                new WebCacheComponentImpl(oracleInstance, componentName, connection);
            component.oracleHome = oracleHome;
            component.fromCmdLine = true;
            component.eventListener = event -> out.println(event.getProgressMessage());

            ProxyMBeanRegistrationInfo info = new ProxyMBeanRegistrationInfo();
            switch (args[0]) {
            case "create": component.onCreate(properties, info); break;
            case "register": component.onRegister(info); break;
            case "update": component.onUpdateRegistration(properties, info); break;
            case "remove": component.onRemove(); break;
            default: throw new IllegalArgumentException(USAGE);
            }
            out.println(info);
            for (Map.Entry<String, Integer> port : component.portUsage.entrySet())
                out.println("port usage: " + port.getKey() + " -> " + port.getValue());
            return 0;
        } catch (ProvisionException e) {
            out.println(e.getMessage());
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause())
                out.println("  caused by: " + cause);
            return 1;
        } catch (IllegalArgumentException e) {
            out.println(e.getMessage());
            return 1;
        }
    }

    private static String required(Map<String, String> options, String name) {
        String value = options.remove(name);
        if (value == null)
            throw new IllegalArgumentException("-" + name + " is required. " + USAGE);
        return value;
    }

    private static void setProperty(Object properties, String name, String value)
            throws ReflectiveOperationException {
        for (Method setter : properties.getClass().getMethods()) {
            if (setter.getName().equalsIgnoreCase("set" + name) && setter.getParameterCount() == 1) {
                Class<?> type = setter.getParameterTypes()[0];
                setter.invoke(properties, type == Integer.class ? Integer.valueOf(value)
                                          : type == File.class ? new File(value) : value);
                return;
            }
        }
        throw new IllegalArgumentException("Unknown option -" + name + ". " + USAGE);
    }
}
