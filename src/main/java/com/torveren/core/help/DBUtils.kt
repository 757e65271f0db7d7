/*
 * Reads firmware data from an SQLite file opened read-only: in developer mode the path comes from
 * the stored Database bean, and otherwise it is firmwares.db3 in the app's database folder.
 * copyAssetsFile copies a bundled asset to a destination path. getDBVersionXml reads a version
 * from app_version_control.xml through parseVersionInfo, and compareVersion ranks dotted version
 * strings. Each query method opens its own database through openDatabase, runs SQL text taken from
 * string resources and closes the database before it returns. Methods that need the Context return
 * early with null or an empty result when none was supplied.
 */
package com.torveren.core.help

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.hobbywing.jni.Util
import com.torveren.core.R
import com.torveren.core.bean.Database
import com.torveren.core.bean.Firmwares
import com.torveren.core.bean.VersionInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory

class DBUtils private constructor(private val context: Context?) {

    /**
     * Chunk size in bytes for the read and write loop in copyAssetsFile.
     */
    val bufferSize=8192

    /**
     * Instances are obtained only through the companion, which passes the private constructor
     * reference to SingletonHolder with a Context argument.
     */
    companion object : SingletonHolder<DBUtils, Context>(::DBUtils)

    /**
     * 打开SD卡的数据库
     */
    fun openDatabase(mode: String): SQLiteDatabase? {
        /**
         * A null result is how callers such as getFirmwares know that no database is available.
         */
        if (context == null) {
            return null
        }
        var database: SQLiteDatabase? = null
        /**
         * Asks SQLite to free memory it does not need before another connection is opened.
         */
        SQLiteDatabase.releaseMemory()
        try {
            if (Common.isDeveloperMode()) {
                // The path is dbPath and dbFile joined with no separator, so dbPath must end with
                // one.
                val dbInfo = Common.getSpByBean("Database") as Database
                database = SQLiteDatabase.openDatabase(dbInfo.dbPath + dbInfo.dbFile, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            } else {
                database = SQLiteDatabase.openDatabase(Common.getFilePath(context, "/database/", "firmwares.db3"), null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            }
        } catch (e: Exception) {
            // Open failures are only logged, so the method returns null in that case.
            LogUtils.e("打开数据库失败")
            LogUtils.e(e.message!!)
        }
        return database
    }

    /**
     * 复制数据库
     */
    fun copyAssetsFile(assetsFilename: String, destFilename: String) {
        if (context == null) {
            return
        }
        try {
            val ins = context.assets.open(assetsFilename)
            // Any existing destination file is deleted first, so the copy never mixes with old
            // content.
            FileUtils.createFileByDeleteOldFile(destFilename)
            val outs = FileOutputStream(destFilename)
            val buffer = ByteArray(bufferSize)
            var length = 0
            // Copies until read returns -1; a 20000-byte asset goes in writes of 8192, 8192 and
            // 3616 bytes.
            do {
                length = ins.read(buffer)
                if (length == -1) break
                outs.write(buffer, 0, length)
            } while (true)

            outs.flush()
            outs.close()
            ins.close()
        } catch (e: Exception) {
            // Errors are logged with both paths and not rethrown, so the caller gets no failure
            // signal.
            LogUtils.e("copy to sdcard error.\r\nsource: $assetsFilename \r\ndest: $destFilename")
            e.printStackTrace()
        }
    }

    /**
     * 解析数据库版本文件
     */
    fun parseVersionInfo(inStream: InputStream, node: String="Database"): VersionInfo {
        val versionInfo = VersionInfo()
        val factory = DocumentBuilderFactory.newInstance()
        val builder = factory.newDocumentBuilder()
        val document = builder.parse(inStream)
        val root = document.documentElement
        // Only the first element with the given tag is used, searched at any depth under the root;
        // if none matches, item(0) is null and the call throws.
        val groups = root.getElementsByTagName(node)
        val group = groups.item(0)
        val list = group.childNodes
        val len = list.length
        for (i in 0 until len) {
            val property = list.item(i)
            // Each recognised child must have a text node as its first child; unrecognised
            // children are skipped.
            when (property.nodeName) {
                "Version" -> //版本号
                    versionInfo.version = property.firstChild.nodeValue
                "VersionCode" -> //代码
                    versionInfo.code = property.firstChild.nodeValue
                "Url" -> //下载地址
                    versionInfo.url = property.firstChild.nodeValue
                "ReadmeCn" -> versionInfo.readmeCn = property.firstChild.nodeValue
                "ReadmeEn" -> versionInfo.readmeEn = property.firstChild.nodeValue
            }
        }
        return versionInfo
    }

    /**
     * 读取数据库版本
     */
    fun getDBVersionXml(): String {
        if (context == null) {
            return ""
        }
        // Stays empty when the XML file is absent or cannot be parsed.
        var dbInfoVersion = ""
        try {
            val file = File(Common.getFilePath(context, "/database/", "app_version_control.xml"))
            if (file.exists()) {
                val inputStream = FileInputStream(file)
                try {
                    dbInfoVersion = parseVersionInfo(inputStream).version
                } finally {
                    inputStream.close()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return dbInfoVersion
    }

    /**
     * 版本号比较
     * 0代表相等，1代表version1大于version2，-1代表version1小于version2
     */
    fun compareVersion(version1: String, version2: String): Int {
        if (version1 == version2) {
            return 0
        }
        // Dropping trailing empty parts means "1.2." splits into ["1", "2"]; every part must be an
        // integer or parseInt throws.
        val version1Array = version1.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val version2Array = version2.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        LogUtils.d("version1 Array == ${version1Array.size}")
        LogUtils.d("version2 Array == ${version2Array.size}")
        var index = 0
        // 获取最小长度值
        val minLen = Math.min(version1Array.size, version2Array.size)
        var diff = 0
        LogUtils.d("verTag2 = 2222 =${version1Array[index]}")
        // Stops at the first position where the parts differ and keeps that difference in diff.
        while (index < minLen && (Integer.parseInt(version1Array[index]) - Integer.parseInt(version2Array[index])).also { diff = it } == 0) {
            index++
        }
        if (diff == 0) {
            // 如果位数不一致，比较多余位数
            for (i in index until version1Array.size) {
                if (Integer.parseInt(version1Array[i]) > 0) {
                    return 1
                }
            }

            for (i in index until version2Array.size) {
                if (Integer.parseInt(version2Array[i]) > 0) {
                    return -1
                }
            }
            return 0
        } else {
            // A numeric comparison, so "1.10" against "1.9" gives diff 1 and returns 1.
            return if (diff > 0) 1 else -1
        }
    }

    /**
     * 读取固件信息
     */
    fun getFirmwares(mode: String): MutableList<Firmwares>? {
        val firmwaresList = ArrayList<Firmwares>()
        // Null means the database could not be opened; an empty list means the query failed or
        // returned no rows.
        val database = openDatabase(mode) ?: return null
        var cursor: Cursor? = null
        try {
            val sql = context?.getString(R.string.sql) ?: ""
            cursor = database.rawQuery(sql, null)
            // moveToFirst is false for an empty result, so no rows are read.
            if (cursor.moveToFirst()) {
                if (cursor.count > 0) {
                    do {
                        val title = cursor.getString(cursor.getColumnIndex("title"))
                        val name = cursor.getString(cursor.getColumnIndex("name"))
                        val version = cursor.getString(cursor.getColumnIndex("version"))
                        val bootloaderVersion = cursor.getString(cursor.getColumnIndex("bootloader_version"))
                        val firm = Firmwares(title, name, version, bootloaderVersion)
                        firmwaresList.add(firm)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on success and failure alike, so the cursor and database are always released.
            cursor?.close()
            database.close()
        }
        return firmwaresList
    }

    /**
     * 读取固件版本
     * @param mode 模式
     */
    fun getFirmwareVersion(mode: String, controller: String, hardware: String, nowVersion: String): List<String> {
        val result = ArrayList<String>()
        val database = openDatabase(mode) ?: return result
        try {
            val sql = context?.getString(R.string.sql2) ?: ""
            // The sql2 query takes hardware as its only bound argument.
            val cursor: Cursor = database.rawQuery(sql, arrayOf(hardware))
            if (cursor.count > 0) {
                // The cursor starts before the first row, so moveToNext visits every row in turn.
                while (cursor.moveToNext()) {
                    val version = cursor.getString(cursor.getColumnIndex("version"))
                    result += version
                }
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            database.close()
        }
        return result
    }


    fun getFirmware(mode: String, controller: String, hardware: String, firmware: String): Array<ByteArray>? {
        var result: Array<ByteArray>? = null
        val database = openDatabase(mode) ?: return result
        try {
            val sql = context?.getString(R.string.sql3) ?: ""
            val cursor: Cursor = database.rawQuery(sql, arrayOf(hardware, firmware))
            if (cursor.moveToFirst()) {
                // A result is produced only when hardware and firmware match exactly one row;
                // otherwise null is returned.
                if (cursor.count == 1) {
                    val version = cursor.getString(cursor.getColumnIndex("version"))
                    val bootloader = cursor.getBlob(cursor.getColumnIndex("bootloader"))
                    // The row's version string and bootloader blob are passed to Util.parse
                    // together with a one-byte array.
                    result = Util.parse(bootloader, version, ByteArray(1))
                }
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            database.close()
        }
        return result
    }
}
