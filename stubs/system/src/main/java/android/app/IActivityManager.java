// Stand-in for Android's hidden android.app.IActivityManager, in the old signatures supertool calls.
package android.app;

import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;

public interface IActivityManager {
    Configuration getConfiguration() throws RemoteException;

    void updateConfiguration(Configuration values) throws RemoteException;

    void updatePersistentConfiguration(Configuration values) throws RemoteException;

    List<ActivityManager.RunningTaskInfo> getTasks(int maxNum, int flags) throws RemoteException;

    List<ActivityManager.RunningTaskInfo> getTasks(int maxNum, int flags, Object receiver) throws RemoteException;

    int broadcastIntent(IApplicationThread caller, Intent intent, String resolvedType, IIntentReceiver resultTo,
            int resultCode, String resultData, Bundle map, String requiredPermission, int appOp,
            boolean serialized, boolean sticky, int userId) throws RemoteException;

    int broadcastIntent(IApplicationThread caller, Intent intent, String resolvedType, IIntentReceiver resultTo,
            int resultCode, String resultData, Bundle map, String[] requiredPermissions, int appOp,
            Bundle options, boolean serialized, boolean sticky, int userId) throws RemoteException;
}
