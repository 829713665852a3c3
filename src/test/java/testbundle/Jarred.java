/*
 * Empty class that ExportClassServiceImplTest packs into lib/present.jar.
 */
package testbundle;

public class Jarred {
}
