/*
 * Stand-in for the admin server's JMX client side for the t3s protocol: the admin server stand-in
 * takes it on the same plain connection as t3.
 */
package weblogic.management.remote.t3s;

public class ClientProvider extends weblogic.management.remote.t3.ClientProvider {
}
