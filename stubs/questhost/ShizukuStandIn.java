/*
 * Answers the app's Shizuku calls as a shell-uid server whose permission follows the preset user
 * answer, running each command in the simulated shell.
 */
package questhost;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;

/**
 * STAND-IN for the Shizuku service, the privileged shell that the Shizuku manager app runs on the
 * headset. It answers as a shell server (uid 2000) and runs each new process in the simulated
 * Quest shell of stubs/libadb.so ("libadb.so sim-shell"), returning that process's real output and
 * exit status. The simulated user's answer to a permission request is set by the host's part.
 * Members that these jobs don't use do nothing.
 */
public final class ShizukuStandIn extends IShizukuService.Stub {
    private static final int SHELL_UID = 2000;
    private static final int VERSION = 13;

    private final File adb;
    private final boolean userAllows;
    private volatile boolean granted;
    private volatile IShizukuApplication application;

    ShizukuStandIn(File adb, boolean userAllows) {
        this.adb = adb;
        this.userAllows = userAllows;
    }

    @Override public int getVersion() { return VERSION; }
    @Override public int getUid() { return SHELL_UID; }
    @Override public boolean checkSelfPermission() { return granted; }

    @Override
    public int checkPermission(String permission) {
        // Grants any permission, whereas Shizuku checks what its shell uid holds.
        return PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-uid", SHELL_UID);
        reply.putInt("shizuku:attach-reply-version", VERSION);
        reply.putInt("shizuku:attach-reply-patch-version", 0);
        reply.putString("shizuku:attach-reply-secontext", "u:r:shell:s0");
        reply.putBoolean("shizuku:attach-reply-permission-granted", granted);
        reply.putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false);
        application.bindApplication(reply);
    }

    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        granted = userAllows;
        Bundle reply = new Bundle();
        reply.putBoolean("shizuku:request-permission-reply-allowed", userAllows);
        if (application != null) application.dispatchRequestPermissionResult(requestCode, reply);
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) throws RemoteException {
        String command = cmd.length == 3 && "-c".equals(cmd[1]) ? cmd[2] : String.join(" ", cmd);
        try {
            File out = File.createTempFile("shizuku-out", ".txt");
            File err = File.createTempFile("shizuku-err", ".txt");
            // Waits for the command to finish before returning, unlike Shizuku, whose process runs
            // on while its streams are read.
            Process process = new ProcessBuilder(adb.getAbsolutePath(), "sim-shell", command)
                    .redirectOutput(out).redirectError(err).start();
            int status = process.waitFor();
            return new RemoteProcess(out, err, status);
        } catch (IOException | InterruptedException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    private static final class RemoteProcess extends IRemoteProcess.Stub {
        private final File out;
        private final File err;
        private final int status;

        RemoteProcess(File out, File err, int status) {
            this.out = out;
            this.err = err;
            this.status = status;
        }

        /**
         * No stdin and never alive, since the process has already exited; Shizuku's remote process
         * is live.
         */
        @Override public ParcelFileDescriptor getOutputStream() { return null; }
        @Override public ParcelFileDescriptor getInputStream() throws RemoteException { return open(out); }
        @Override public ParcelFileDescriptor getErrorStream() throws RemoteException { return open(err); }
        @Override public int waitFor() { return status; }
        @Override public int exitValue() { return status; }
        @Override public void destroy() {}
        @Override public boolean alive() { return false; }
        @Override public boolean waitForTimeout(long timeout, String unit) { return true; }

        private static ParcelFileDescriptor open(File file) throws RemoteException {
            try {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new RemoteException(e.getMessage());
            }
        }
    }

    @Override public String getSELinuxContext() { return "u:r:shell:s0"; }
    /**
     * Always the default, where Shizuku reads the device's property.
     */
    @Override public String getSystemProperty(String name, String defaultValue) { return defaultValue; }
    @Override public void setSystemProperty(String name, String value) {}
    @Override public int addUserService(IShizukuServiceConnection conn, Bundle options) { return -1; }
    @Override public int removeUserService(IShizukuServiceConnection conn, Bundle options) { return -1; }
    @Override public boolean shouldShowRequestPermissionRationale() { return false; }
    @Override public void exit() {}
    @Override public void attachUserService(IBinder binder, Bundle options) {}
    @Override public void dispatchPackageChanged(Intent intent) {}
    @Override public boolean isHidden(int uid) { return false; }
    @Override public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {}
    @Override public int getFlagsForUid(int uid, int mask) { return 0; }
    @Override public void updateFlagsForUid(int uid, int mask, int value) {}
}
