/*
 * Runs an in-app APK update: a download on a worker thread, checks of hash, package name, version
 * code and signing certificate against the installed app, then a handoff to the system package
 * installer, with state changes pushed to a Listener as JSON snapshots. The public calls start,
 * cancel and install post their work to the main looper, while the download thread reads shared
 * fields and posts progress back. A token counter ties each download to the request that launched
 * it: begin, cancel and destroy bump it, and the worker and its posted callbacks drop out once
 * their captured token no longer matches. Installing can stop at the unknown-sources permission,
 * and onActivityResult or onResume pick up again from pendingInstallFile.
 */
package com.norvoza.timetable;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Downloads, verifies and installs APK updates, reporting its state as JSON. */
public class ApkUpdateController {

    /**
     * Receives the statusJson snapshot each time emit runs; emit skips the call when no listener
     * was given.
     */
    public interface Listener {
        void onState(String json);
    }

    /**
     * Request codes passed to startActivityForResult; the host activity has to forward its results
     * to onActivityResult, which tells the two flows apart by these values and returns false for
     * any other code.
     */
    public static final int REQUEST_INSTALL_PERMISSION = 703;
    public static final int REQUEST_INSTALL_LAUNCH = 704;
    /**
     * 120 MiB, that is 125,829,120 bytes, checked against the declared Content-Length before
     * reading and against the running byte count while reading.
     */
    private static final long MAX_APK_BYTES = 120L * 1024L * 1024L;

    private static final int BUFFER_SIZE = 8192;
    private static final int MAX_REDIRECTS = 5;
    private static final String MIME_APK = "application/vnd.android.package-archive";
    /** The update host, host[:port]; the system property norvoza.update.host points runs and tests at a stand-in. */
    static final String UPDATE_HOST = System.getProperty("norvoza.update.host", "203.0.113.10");

    private final Activity activity;
    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Written on the main looper and read in the worker's read loop; volatile makes each increment
     * visible there, so a cancel stops the worker at its next check.
     */
    private volatile int token;
    /**
     * Values used in this class: idle, downloading, ready, permission, installing and error.
     */
    private volatile String state = "idle";
    private volatile String version = "";
    private volatile String fileName = "NORVOZA-Timetable.apk";
    private volatile long bytes;
    private volatile long total;
    private volatile String message = "";
    private volatile File apkFile;

    /**
     * These three are not volatile: they are touched from posted runnables and activity callbacks,
     * never from the download thread.
     */
    private File pendingInstallFile;
    private boolean permissionPrompted;
    /**
     * Installed version code recorded just before the installer is launched; onActivityResult
     * compares against it to decide whether the install took effect.
     */
    private long installStartCode;

    public ApkUpdateController(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void start(
            String url, String targetVersion, String expectedVersionCode, String expectedSha256, String assetName) {
        // Posting keeps begin's field resets on the main looper, in order with cancel, install and
        // the worker's progress posts.
        ui.post(() -> begin(
                url,
                targetVersion,
                expectedVersionCode,
                expectedSha256,
                assetName));
    }

    public void cancel() {
        ui.post(() -> {
            // Only an active download can be cancelled; a ready or installing APK is left alone.
            if (!"downloading".equals(state)) return;
            // Moving the token makes the worker throw CancelledDownload at its next check, and its
            // own later posts return early, so the state set here is what the listener sees.
            token += 1;
            state = "idle";
            message = "已取消下载";
            bytes = total = 0;
            apkFile = null;
            emit();
        });
    }

    public void install() {
        ui.post(() -> {
            // The permission state is accepted too, so install can be retried after the user was
            // sent to the permission settings.
            if (!"ready".equals(state) && !"permission".equals(state)) {
                setError("安装包尚未准备好");
                return;
            }
            // A file remembered from an earlier permission prompt wins over apkFile, so a retry
            // installs the same APK that was pending.
            File current = pendingInstallFile != null
                    ? pendingInstallFile
                    : apkFile;
            if (current == null || !current.exists()) {
                setError("安装包尚未准备好");
                return;
            }
            pendingInstallFile = current;
            // From API 26 the app needs the unknown-sources permission to launch the installer;
            // below that the installer is launched directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager()
                            .canRequestPackageInstalls()) {
                // Set before the settings screen opens so that onResume can launch the installer
                // when the user returns with the permission granted.
                permissionPrompted = true;
                state = "permission";
                message = "需要允许安装未知应用";
                emit();
                if (!openInstallPermissionSettings()) {
                    permissionPrompted = false;
                    setError("无法打开安装权限设置");
                }
            } else {
                launchInstaller(pendingInstallFile);
            }
        });
    }

    /**
     * Builds the snapshot from the volatile fields; percent is -1 when the length is unknown. For
     * example 30 of 120 bytes gives 25, total -1 or 0 gives -1, and Math.min caps overshoot at
     * 100.
     */
    public String statusJson() {
        try {
            JSONObject statusData = new JSONObject();
            statusData.put("state", state);
            statusData.put("version", version);
            statusData.put("fileName", fileName);
            statusData.put("bytes", bytes);
            statusData.put("total", total);
            int percent = total > 0
                    ? (int) Math.min(100, bytes * 100 / total)
                    : -1;
            statusData.put("percent", percent);
            statusData.put("message", message);
            return statusData.toString();
        } catch (Throwable ignored) {
            // Fixed fallback so the listener always receives parseable JSON even if building the
            // object throws.
            return "{\"state\":\"idle\",\"percent\":-1}";
        }
    }

    /**
     * Returns true when the request code belongs to this controller, so the activity can stop
     * handling the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_INSTALL_LAUNCH) {
            if ("installing".equals(state)) {
                    // The installer's result code is not used; a changed installed version code
                    // shows the install happened. For example 41 before and 42 after gives idle,
                    // while 41 both times returns to ready so install can be retried.
                    if (currentVersionCode() != installStartCode) {
                    state = "idle";
                    message = "安装完成";
                } else {
                    state = "ready";
                    message = "安装未完成，可重试";
                }
                emit();
            }
            return true;
        }
        if (requestCode != REQUEST_INSTALL_PERMISSION) return false;
        // Once the installer has been launched, a permission result has nothing left to do.
        if ("installing".equals(state)) return true;
        permissionPrompted = false;
        // Launches only if the permission is now granted and the pending file still exists;
        // otherwise the state stays at permission so the user can retry install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager()
                        .canRequestPackageInstalls()) {
            File current = pendingInstallFile;
            if (current != null && current.exists()) {
                launchInstaller(pendingInstallFile);
                return true;
            }
        }
        state = "permission";
        message = "需要允许安装未知应用";
        emit();
        return true;
    }

    /**
     * Lets a return from the settings screen launch the installer once permission is granted; the
     * permissionPrompted guard makes ordinary resumes do nothing, and clearing it first keeps a
     * second resume from launching again.
     */
    public void onResume() {
        if (!permissionPrompted ||
                Build.VERSION.SDK_INT <
                        Build.VERSION_CODES.O
        ) return;
        if (!activity.getPackageManager().canRequestPackageInstalls())
            return;
        File current = pendingInstallFile;
        if (current == null || !current.exists()) return;
        permissionPrompted = false;
        launchInstaller(current);
    }

    /**
     * Moving the token stops a running download at its next check and turns every callback it has
     * already posted into a no-op.
     */
    public void destroy() {
        token += 1;
    }

    /**
     * Runs on the main looper via start; it resets the fields, clears old files and hands the
     * network work to a new thread.
     */
    private void begin(String rawUrl, String targetVersion,
                       String expectedVersionCode, String rawSha256,
                       String rawFileName) {
        if (!isHttpUrl(rawUrl)) {
            setError("更新地址不可用");
            return;
        }
        // A missing or unparseable code leaves 0, which makes verifyApk skip the version check; a
        // null argument becomes the text "null" and fails to parse.
        int expectedVersion = 0;
        try {
            expectedVersion = Integer.parseInt(
                    String.valueOf(expectedVersionCode).trim());
        } catch (Throwable ignored) {}
        String safeName = safeName(rawFileName);
        // An empty expected hash turns the SHA-256 comparison in download off.
        String expectedSha256 = rawSha256 == null
                ? "" : rawSha256
                .trim().toLowerCase(Locale.ROOT);
        // The new token invalidates any earlier download still running, so its progress and
        // results are ignored.
        token += 1;
        int activeToken = token;
        state = "downloading";
        version = targetVersion == null ? "" : targetVersion;
        fileName = safeName;
        message = "";
        bytes = 0;
        total = 0;
        apkFile = null;
        File root = NorvozaApkProvider.updateDir(activity);
        File target = new File(root, safeName);
        // The token in the name keeps an older worker that is still finishing from writing into
        // the same part file, for example app.apk.part-3 versus app.apk.part-4.
        File temp = new File(root, safeName + ".part-" + activeToken);
        try {
            // Removing the old target means an earlier ready APK of the same name is gone even if
            // this download fails.
            if (target.exists()) target.delete();
            if (temp.exists()) temp.delete();
        } catch (Throwable ignored) {}
        emit();
        final int finalExpectedVersion = expectedVersion;
        new Thread(() -> download(
                activeToken, rawUrl, temp, target,
                finalExpectedVersion, expectedSha256), "norvoza-apk-download").start();
    }

    private void download(int initiatedToken, String rawUrl, File temp,
                          File target, int expectedVersion, String expectedSha256) {
        HttpURLConnection connection = null;
        FileOutputStream output = null;
        InputStream input = null;
        try {
            URL nextUrl = new URL(rawUrl);
            // isHttpUrl already checked the scheme; here the host is checked before the first
            // connection and again after every redirect.
            if (!isAllowedHost(nextUrl)) throw new IOException("不受信任的更新地址");
            int redirects = 0;
            while (true) {
                connection = (HttpURLConnection) nextUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(20_000);
                // Redirects are followed by hand so each Location can be resolved, host-checked
                // and counted.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept",
                    MIME_APK + ",application/octet-stream,*/*");
                connection.setRequestProperty("User-Agent", "NORVOZA-Timetable-Android");
                connection.setRequestProperty("Cache-Control", "no-cache");
                int code = connection.getResponseCode();
                boolean redirect = code == 301 || code == 302 || code == 303
                    || code == 307 || code == 308;
                if (!redirect) break;
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                connection = null;
                // Up to MAX_REDIRECTS (5) hops are followed; a sixth redirect response, or one
                // without a Location, fails the download.
                if (location == null || location.trim().isEmpty() || redirects >= MAX_REDIRECTS)
                    throw new IOException("更新地址跳转异常");
                // Resolved against the current URL, so a relative Location keeps the current host.
                nextUrl = new URL(nextUrl, location);
                if (!isAllowedHost(nextUrl)) throw new IOException("不受信任的更新地址");
                redirects += 1;
                if (initiatedToken != token) throw new CancelledDownload();
            }
            int statusCode = connection.getResponseCode();
            if (statusCode < 200 || statusCode >= 300)
                throw new IOException("服务器返回 " + statusCode);
            // getContentLength gives -1 when the length is unknown, and then only the running byte
            // count limits the size.
            long declared = connection.getContentLength();
            if (declared > MAX_APK_BYTES) throw new IOException("安装包体积异常");
            input = connection.getInputStream();
            output = new FileOutputStream(temp);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[BUFFER_SIZE];
            long done = 0;
            long lastReportAt = 0;
            int count;
            // The hash is updated from the same bytes that are written, so the digest matches the
            // file without reading it again.
            while ((count = input.read(buffer)) > 0) {
                if (initiatedToken != token) throw new CancelledDownload();
                output.write(buffer, 0, count);
                digest.update(buffer, 0, count);
                done += count;
                if (done > MAX_APK_BYTES) throw new IOException("安装包体积异常");
                long now = SystemClock.uptimeMillis();
                // Progress is posted at most once per 80 ms; an unknown length is reported as
                // total -1, which statusJson turns into percent -1.
                if (now - lastReportAt >= 80) {
                    final long reportedDone = done;
                    final long reportedTotal = declared > 0 ? declared : -1;
                    ui.post(() -> {
                        if (initiatedToken != token) return;
                        bytes = reportedDone;
                        total = reportedTotal;
                        state = "downloading";
                        emit();
                    });
                    lastReportAt = now;
                }
            }
            // Streams are closed and nulled before verification so the package parser reads a
            // complete file and the finally block skips them.
            output.flush();
            output.close();
            output = null;
            input.close();
            input = null;
            connection.disconnect();
            connection = null;
            if (initiatedToken != token) throw new CancelledDownload();
            // A declared length that differs from the bytes received means the body was cut short.
            if (declared > 0 && done != declared) throw new IOException("安装包下载不完整");
            String actual = hex(digest.digest());
            if (!expectedSha256.isEmpty() && !actual.equalsIgnoreCase(expectedSha256))
                throw new VerifyException("安装包校验失败");
            verifyApk(temp, expectedVersion);
            // The verified part file becomes the target by rename; if rename fails its contents
            // are copied and the part file removed, or marked for deletion on exit.
            if (target.exists() && !target.delete()) throw new IOException("无法替换旧安装包");
            if (!temp.renameTo(target)) {
                copyFile(temp, target);
                if (!temp.delete()) temp.deleteOnExit();
            }
            final long finalSize = target.length();
            final String finalName = target.getName();
            // apkFile is set only here, so install can only proceed after a download has passed
            // every check.
            ui.post(() -> {
                if (initiatedToken != token) return;
                state = "ready";
                bytes = finalSize;
                total = finalSize;
                fileName = finalName;
                message = "安装包已就绪 · 校验通过";
                apkFile = target;
                emit();
            });
        } catch (CancelledDownload ignored) {
            // CancelledDownload is thrown only after the token has moved on, so this post returns
            // early and the state is left to whichever call moved the token.
            deleteQuietly(temp);
            ui.post(() -> {
                if (initiatedToken != token) return;
                state = "idle";
                message = "已取消下载";
                bytes = total = 0;
                emit();
            });
        } catch (VerifyException verifyError) {
            // Verification failures carry a message meant for display and are reported as they
            // are.
            deleteQuietly(temp);
            final String failureMessage = verifyError.getMessage();
            ui.post(() -> {
                if (initiatedToken != token) return;
                state = "error";
                message = failureMessage;
                bytes = total = 0;
                emit();
            });
        } catch (Throwable downloadError) {
            deleteQuietly(temp);
            String failureMessage = downloadError.getMessage();
            // Exceptions without a message get a generic network-failure text so the listener
            // never shows an empty error.
            if (failureMessage == null || failureMessage.trim().isEmpty()) {
                failureMessage = "下载失败，请检查网络后重试";
            }
            String visibleMessage = failureMessage;
            ui.post(() -> {
                if (initiatedToken != token) return;
                state = "error";
                message = visibleMessage;
                bytes = total = 0;
                emit();
            });
        } finally {
            // Closes whatever is still open on a failure path; the success path nulled these
            // references, so nothing is closed twice.
            if (input != null) try { input.close(); } catch (Throwable ignored) {}
            if (output != null) try { output.close(); } catch (Throwable ignored) {}
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Uses the long version code from API 28 and the int field below that; any lookup failure
     * gives 0.
     */
    private long currentVersionCode() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
        } catch (Throwable ignored) { return 0; }
    }

    /**
     * The file must parse as a package, carry this app's package name, match the expected version
     * code when one was given, and share at least one signing-certificate hash with the installed
     * app; each failure throws VerifyException with its own message.
     */
    private void verifyApk(File apk, int expectedVersion) throws Exception {
        PackageManager pm = activity.getPackageManager();
        // Signing-certificate details are requested so signatureHashes has certificates to hash on
        // both API levels.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null) throw new VerifyException("安装包无法解析");
        if (!activity.getPackageName().equals(archive.packageName))
            throw new VerifyException("安装包不属于 RUOXI课表");
        long archiveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? archive.getLongVersionCode() : archive.versionCode;
        if (expectedVersion > 0 && archiveCode != expectedVersion)
            throw new VerifyException("安装包版本信息不一致");
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
        Set<String> archiveHashes = signatureHashes(archive);
        Set<String> installedHashes = signatureHashes(installed);
        // An empty hash set on either side fails, so a package whose signers cannot be read is
        // never accepted.
        if (archiveHashes.isEmpty() || installedHashes.isEmpty()
                || !intersects(archiveHashes, installedHashes))
            throw new VerifyException("安装包签名与当前版本不一致");
    }

    /**
     * Collects hex SHA-256 hashes of the certificate encodings; from API 28 it reads the current
     * content signers from signingInfo, otherwise the legacy signatures array. A null package or
     * signer list gives an empty set.
     */
    private static Set<String> signatureHashes(PackageInfo info) {
        Set<String> result = new HashSet<>();
        if (info == null) return result;
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null) return result;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : signatures) {
                // digest() resets the MessageDigest after each call, so reusing one instance
                // across signers is correct.
                if (signature != null) result.add(hex(digest.digest(signature.toByteArray())));
            }
        } catch (Throwable ignored) {}
        return result;
    }

    /**
     * True as soon as any element of a is also in b.
     */
    private static boolean intersects(Set<String> a, Set<String> b) {
        for (String item : a) if (b.contains(item)) return true;
        return false;
    }

    /**
     * The file is exposed through the app's content provider; the read-grant flag together with
     * the ClipData copy of the URI gives the installer read access to it.
     */
    private void launchInstaller(File apk) {
        try {
            Uri uri = NorvozaApkProvider.uriFor(apk);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(uri, MIME_APK);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setClipData(ClipData.newRawUri("NORVOZA update", uri));
            // State and installStartCode are set before the activity starts, so the result
            // callback finds installing and a code to compare with.
            pendingInstallFile = null;
            permissionPrompted = false;
            installStartCode = currentVersionCode();
            state = "installing";
            message = "已交给系统安装器";
            emit();
            activity.startActivityForResult(installIntent, REQUEST_INSTALL_LAUNCH);
        } catch (Throwable launchError) {
                    setError("无法启动系统安装器");
        }
    }

    /**
     * Tries the package-specific unknown-sources screen, then the general one, then security
     * settings; if all fail it shows a toast and returns false so install can report the error.
     */
    private boolean openInstallPermissionSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            Intent permissionIntent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(permissionIntent, REQUEST_INSTALL_PERMISSION);
            return true;
        } catch (Throwable first) {
            try {
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                activity.startActivityForResult(permissionIntent, REQUEST_INSTALL_PERMISSION);
                return true;
            } catch (Throwable second) {
                try {
                    Intent permissionIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    activity.startActivityForResult(permissionIntent, REQUEST_INSTALL_PERMISSION);
                    return true;
                } catch (Throwable ignored) {
                    try { Toast.makeText(activity, "请在系统设置中允许安装未知应用",
                            Toast.LENGTH_LONG).show(); } catch (Throwable ignoredToast) {}
                    return false;
                }
            }
        }
    }

    /**
     * Used for failures found on the main looper; a null message falls back to a generic text.
     */
    private void setError(String errorMessage) {
        state = "error";
        message = errorMessage == null ? "下载失败，请稍后重试" : errorMessage;
        bytes = total = 0;
        emit();
    }

    private void emit() {
        if (listener != null) listener.onState(statusJson());
    }

    /**
     * Checks only the scheme prefix, ignoring case and surrounding spaces.
     */
    private static boolean isHttpUrl(String url) {
        if (url == null) return false;
        String lower = url.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Exact string comparison against the configured host or the single fixed alternative, so a
     * subdomain or a different spelling does not match.
     */
    private static boolean isAllowedHost(URL url) {
        String host = url.getHost();
        return UPDATE_HOST.split(":")[0].equals(host) || "aka.doubaocdn.com".equals(host);
    }

    /**
     * Keeps the last path segment, replaces other characters and adds .apk; for example "../dl/Tt
     * v2" becomes "Tt v2", then "Tt_v2", then "Tt_v2.apk", and an empty name takes the default.
     */
    private static String safeName(String value) {
        String name = value == null ? "" : value.trim();
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) name = name.substring(slash + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty()) name = "NORVOZA-Timetable.apk";
        if (!name.toLowerCase(Locale.ROOT).endsWith(".apk")) name += ".apk";
        return name;
    }

    /**
     * Failures are swallowed because this runs only on paths that are already reporting an
     * outcome.
     */
    private static void deleteQuietly(File file) {
        if (file == null) return;
        try { if (file.exists()) file.delete(); } catch (Throwable ignored) {}
    }

    /**
     * Fallback used when rename fails; the streams are closed by try-with-resources.
     */
    private static void copyFile(File source, File target) throws IOException {
        try (InputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
            output.flush();
        }
    }

    /**
     * Masking with 0xff keeps negative bytes from printing as sign-extended values; for example
     * byte -1 gives "ff", so each byte adds exactly two characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * An IOException subtype, so its catch block has to come before the general Throwable handler
     * to give cancellation its quiet path.
     */
    private static class CancelledDownload extends IOException {}
    /**
     * Carries a message meant for display about a hash, package, version or signature mismatch.
     */
    private static class VerifyException extends Exception {
        VerifyException(String message) { super(message); }
    }
}
