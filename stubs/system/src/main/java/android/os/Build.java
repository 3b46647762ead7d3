// Stand-in for android.os.Build, whose android-all version needs the Android runtime (native
// VMRuntime.is64Bit) to load: SDK_INT is the property ro.build.version.sdk, default 35.
package android.os;

public class Build {
    public static class VERSION {
        public static final int SDK_INT = Integer.parseInt(SystemProperties.get("ro.build.version.sdk", "35"));
    }
}
