// Stand-in for Android's hidden android.app.ActivityManagerNative (the activity manager service):
// the configuration's locale is kept with the SystemProperties stand-in under "config.locale",
// the task list comes from -Dsupertool.tasks (component names, top first, comma-separated),
// and a broadcast is printed to stdout.
package android.app;

import android.content.ComponentName;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityManagerNative implements IActivityManager {
    private static final IActivityManager gDefault = new ActivityManagerNative();

    public static IActivityManager getDefault() {
        return gDefault;
    }

    public Configuration getConfiguration() {
        Configuration config = new Configuration();
        String tag = SystemProperties.get("config.locale");
        if (!tag.isEmpty()) {
            config.setLocale(Locale.forLanguageTag(tag));
        }
        return config;
    }

    public void updateConfiguration(Configuration values) {
        SystemProperties.set("config.locale", values.locale.toLanguageTag());
    }

    public void updatePersistentConfiguration(Configuration values) {
        updateConfiguration(values);
    }

    public List<ActivityManager.RunningTaskInfo> getTasks(int maxNum, int flags) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        for (String name : System.getProperty("supertool.tasks", "").split(",")) {
            if (tasks.size() < maxNum && !name.isEmpty()) {
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                task.topActivity = ComponentName.unflattenFromString(name);
                tasks.add(task);
            }
        }
        return tasks;
    }

    public List<ActivityManager.RunningTaskInfo> getTasks(int maxNum, int flags, Object receiver) {
        return getTasks(maxNum, flags);
    }

    public int broadcastIntent(IApplicationThread caller, Intent intent, String resolvedType, IIntentReceiver resultTo,
            int resultCode, String resultData, Bundle map, String requiredPermission, int appOp,
            boolean serialized, boolean sticky, int userId) {
        System.out.println("Broadcasting: " + intent.toUri(0));
        return 0;
    }

    public int broadcastIntent(IApplicationThread caller, Intent intent, String resolvedType, IIntentReceiver resultTo,
            int resultCode, String resultData, Bundle map, String[] requiredPermissions, int appOp,
            Bundle options, boolean serialized, boolean sticky, int userId) {
        return broadcastIntent(caller, intent, resolvedType, resultTo, resultCode, resultData, map,
                (String) null, appOp, serialized, sticky, userId);
    }
}
