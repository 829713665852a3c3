/*
 * An empty class in the subpackage testbundle.pkg.
 */
package testbundle.pkg;

public class Packaged {
}
