/*
 * Copies an app's private data tree between /data/data/<package> and a same-named folder at the
 * external storage root, in either direction, from a three-button dialog. The 读 button runs read
 * (private to external) and the 写 button runs write (external to private). Each builds a source
 * directory and a target prefix and hands them to showAllFiles, which walks subdirectories and
 * mirrors every readable and writable file under the target. Any exception stops the copy and is
 * shown as a toast and logged.
 */
package cn.edu.norsaza.sfjj;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class RWData {

	/**
	 * The neutral button has no listener, so it only closes the dialog.
	 */
	public static void showAD(final Context c) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setNeutralButton("取消", null);
		builder.setPositiveButton("读", new ReadClickListener(c));
		builder.setNegativeButton("写", new WriteClickListener(c));
		builder.setTitle("提示");
		builder.setMessage("读:读取存档到内存卡\n写:从SD卡写入存档到根目录");
		builder.show();
	}

	/**
	 * The source is <external root>/<package> and the target prefix is /data/data/, so each file
	 * keeps its relative path under /data/data/<package>.
	 */
	public static void write(Context context) {
		Environment env=new Environment();
		// 写入存档
		// 如/data/data/com.sfjj/databases/
		// /data/data/com.sfjj/files/
		try {
			String root = env.getExternalStorageDirectory().getPath();
			String packageName = context.getPackageName();
			String path = root + "/" + packageName;
			showAllFiles(new File(path), packageName, "/data/data/");
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e("main", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * This is the reverse of write: the source is /data/data/<package> and the target prefix is
	 * the external root plus a slash.
	 */
	public static void read(Context context) {
		Environment env=new Environment();
		// 读取存档
		// 如/data/data/com.sfjj/databases/
		// /data/data/com.sfjj/files/
		try {
			String root = env.getExternalStorageDirectory().getPath();
			String packageName = context.getPackageName();
			String path = "/data/data/" + packageName;
			showAllFiles(new File(path), packageName, root + "/");
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e("main", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * root must end with a slash because the package name is appended to it directly; files that
	 * are not both readable and writable are skipped without notice.
	 */
	public static void showAllFiles(File dir, String packageName, String root)
			throws Exception {
		File[] files = dir.listFiles();

		for (int i = 0; i < files.length; i++) {
			if (!files[i].isDirectory()) {
				Log.i("权限", files[i].getName() + "读:" + files[i].canRead()
						+ "写:" + files[i].canWrite());
				if (files[i].canRead() && files[i].canWrite()) {
					try (InputStream fis = new FileInputStream(files[i]);
							BufferedInputStream bis = new BufferedInputStream(fis)) {

						// 包名之后的子路径, 如/com.sfjj/databases/xxxx.db
						String subPathArr[] = files[i].getParent().split(
								"/" + packageName + "/");

						String path = files[i].getPath();

						String subFilePathArr[] = path.split("/" + packageName + "/");
						// Example: /data/data/com.sfjj/databases/x.db with root /sdcard/ gives
						// subPathArr[1] = databases, so /sdcard/com.sfjj/databases is created and
						// f becomes /sdcard/com.sfjj/databases/x.db.
						String dirPath = root + packageName + "/" + subPathArr[1];
						File subDir = new File(dirPath);
						Log.i("路径", subDir.getPath());
						if (!subDir.exists()) {
							subDir.mkdirs();
						}

						File f = new File(root + packageName + "/"
								+ subFilePathArr[1]);
						Log.i("路径", subFilePathArr[0]);

						try (OutputStream fos = new FileOutputStream(f);
								BufferedOutputStream bos = new BufferedOutputStream(fos)) {
							// The whole file is held in memory in one array sized from its length.
							byte content[] = new byte[(int) files[i].length()];
							bis.read(content);
							bos.write(content);
						}
					}
				}
			} else {

				// Subdirectories recurse with the same package and root, so nested files keep
				// their relative layout.
				showAllFiles(files[i], packageName, root);

			}
		}
	}

	/**
	 * Holds the dialog's context so the click can pass it to the static write.
	 */
	static class WriteClickListener implements DialogInterface.OnClickListener {
		private final Context context;

		WriteClickListener(Context context) {
			this.context = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			write(context);
		}
	}

	static class ReadClickListener implements DialogInterface.OnClickListener {
		private final Context context;

		ReadClickListener(Context context) {
			this.context = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			read(context);
		}
	}
}
