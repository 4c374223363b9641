/*
 * Holds the custom read permission name as a constant for use in code.
 */
package callemex.devices;

public final class Manifest {
    public static final class permission {
        public static final String READ = "ru.callemex.devices.fileprovider.READ";

    }
}
