/*
 * An empty class; only its name and class file can matter.
 */
package testbundle;

public class Exported {
}
