/*
 * Groups stateless helpers in the Common object: language detection, app file and storage paths,
 * checks on strings and bytes, and start and stop of MyService. All preference access goes through
 * the SPUtils store named "Utils". Primitives are stored directly. Other objects become Base64
 * strings: Serializable values through serializeObject and deserializeObject, and Parcelable
 * values through parcelableToBytes and bytesToParcel. A value written by save is read back with
 * getSpByBean or getParcel. initDatabase and initDir use getFilePath and getStoragePath to prepare
 * directories before files are copied into them.
 */
package com.torveren.core.help

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import android.os.storage.StorageManager
import android.util.Base64

import androidx.annotation.DrawableRes

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.TimeUtils
import com.torveren.core.MyService

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.lang.reflect.Array
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Stack
import java.util.regex.Pattern

object Common {
    /**
     * @param context
     * @return 1代表中文，0代表英文
     */
    fun getSystemLang(context: Context): Int {
        // From Android N the configuration holds a locale list, and only its first entry is
        // checked; older releases expose a single locale field.
        val currentLocale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales.get(0)
        } else {
            context.resources.configuration.locale
        }
        return if (currentLocale.language == "zh") 1 else 0
    }

    fun dataLong(number: Int): String {
        // Pads to two digits, so 5 gives "05" while 12 gives "12".
        return if (number >= 10) number.toString() else "0$number"
    }

    /**
     * 取得数组连续的元素
     * @param arr IntArray
     * @return List<Stack<Int>>
     */
    fun groupConsecutive(arr: IntArray):List<Stack<Int>> {
        // The list starts with this empty stack, so an empty array returns a list holding one
        // empty stack rather than an empty list.
        var stack:Stack<Int> = Stack<Int>()
        val stacks = mutableListOf<Stack<Int>>(stack)

        for(i in arr) {
         if(stack.isEmpty())
         {
             stack.push(i)
         }
         else
         {
             // A value joins the current run when it is one or two above the run's last value, so
             // a gap of a single number is tolerated. Example: [1,2,4,7,8] gives [1,2,4] and
             // [7,8], because 4-2=2 keeps 4 in the first run but 7-4=3 starts a new one.
             if(i-1==stacks[stacks.size-1].peek() || i-2==stacks[stacks.size-1].peek()) {
                 stacks[stacks.size - 1].push(i)
             }
             else {
                 stack = Stack()
                 stack.push(i)
                 stacks.add(stack)
             }
         }
        }
        return stacks
    }
    /**
     * 根据Rssi获取距离
     * @param rssi 接收信号值
     * @return
     */
    fun getDistance(rssi: Int): String {
        val i = Math.abs(rssi)
        // Log-distance model with a reference of 50 and a factor of 25 on the absolute RSSI.
        // Example: rssi -70 gives power (70-50)/25 = 0.8 and 10^0.8 ≈ 6.31, returned as "6.31";
        // rssi -50 gives "1.00".
        val power: Double = (i - 50) / 25.toDouble()
        val pow: Double = Math.pow(10.0, power)    //将10的power次方算出来
        val bigDecimal = BigDecimal(pow)
        // Formatting uses the default locale, so the decimal separator follows the device
        // settings.
        return String.format("%.2f", bigDecimal)
    }

    /**
     * 获取包含后缀的文件名
     */
    fun getFileFullName(pathAndName: String):String? {
        // Example: "/a/b/c.txt" gives start 4 and a later dot, so the result is "c.txt". A path
        // with no "/" returns null even when it has an extension, and so does a path with neither
        // "/" nor ".".
        val start=pathAndName.lastIndexOf("/")
        val last=pathAndName.lastIndexOf(".")
        // A file name without an extension (no dot after the last "/") is returned as it is.
        if (last <= start) return if (start != -1) pathAndName.substring(start + 1) else null
        val filename=pathAndName.substring(start+1, last)
        val extend=pathAndName.substring(last+1)
        var fullName: String? = null
        if(start!=-1) {
            fullName= String.format(Locale.getDefault(), "%s.%s", filename, extend)
        }
        return fullName
    }

    /**
     *  输入文件夹
     *  return file 路径
     */
    fun getFilePath(ctx: Context, dir: String): String {
        // Uses the app-specific external directory when shared storage is mounted, and otherwise
        // the internal files directory. If getExternalFilesDir returns null the prefix is empty,
        // so the result is only "/".
        val dir1 = if ("mounted" == Environment.getExternalStorageState()) {
            ctx.getExternalFilesDir(dir)?.path ?: ""
        } else {
            ctx.filesDir.toString() + File.separator + dir
        }
        FileUtils.createOrExistsDir(File(dir1))
        return "$dir1/"
    }

    fun getLang(ctx: Context): Int {
        // A stored locale code takes priority: any code containing "zh" maps to 1 and any
        // containing "en" maps to 0. Other codes, or no code, fall back to the system language.
        val lang  = SPUtils.getInstance("Utils").getString("KEY_LOCALE") //获取保存的语言代码
        var language: Int
        if (lang != null) {
            if (lang.contains("zh")) {
                language = 1
            } else if (lang.contains("en")) {
                language = 0
            } else {
                language = getSystemLang(ctx)
            }
        } else {
            language = getSystemLang(ctx)
        }
        return language
    }

    fun getParcel(key: String): Parcel? {
        return try {
            // Reads the Base64 text written by the Parcelable branch of save. The returned Parcel
            // is positioned at 0 and is never recycled here, so the caller owns it. Any decoding
            // failure yields null.
            val base64 = SPUtils.getInstance("Utils").getString(key, "")
            if (base64 != null) {
                val bytes =Base64.decode(base64, Base64.DEFAULT)
                return bytesToParcel(bytes)
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    fun getSpByBean(key: String):Any? {
        // Takes the same lock as the object branch of save, so an object is not read while another
        // is being serialized and stored. An empty stored string becomes null in
        // deserializeObject, and exceptions such as bad Base64 are logged and also give null.
        synchronized(SPUtils::class.java) {
            try {
                val base64 = SPUtils.getInstance("Utils").getString(key, "")
                base64?.let {
                    return deserializeObject(it)
                }
            } catch (e: Exception) {
               e.printStackTrace()
            }
            return null
        }
    }

    fun getSpByBoolean(name:String,default:Boolean=false):Boolean {
        return SPUtils.getInstance("Utils").getBoolean(name,default)
    }

    fun getSpByFloat(name:String,default:Float=0f):Float {
        return SPUtils.getInstance("Utils").getFloat(name,default)
    }

    fun getSpByInt(name:String,default:Int=0):Int {
        return SPUtils.getInstance("Utils").getInt(name,default)
    }

    fun getSpByLong(name:String,default:Long=0):Long {
        return SPUtils.getInstance("Utils").getLong(name,default)
    }

    fun getSpByString(name:String,default:String=""):String {
        return SPUtils.getInstance("Utils").getString(name,default)
    }

    /**
     *返回外部存储的路径
     * @param mContext 上下文
     * @param is_removable 是否是外部存储
     * @return 外部存储路径
     */
    @SuppressLint("PrivateApi")
    fun getStoragePath(mContext: Context, is_removable: Boolean = false): String? {

        //使用getSystemService(String)检索一个StorageManager用于访问系统存储功能。
        val mStorageManager = mContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val storageVolumeClazz:Class<*>
        try {
            //通过反射调用系统hide的类
            storageVolumeClazz = Class.forName("android.os.storage.StorageVolume")
            // getVolumeList, getPath and isRemovable are looked up by reflection on StorageManager
            // and StorageVolume.
            val getVolumeList: Method = mStorageManager.javaClass.getMethod("getVolumeList")
            val getPath: Method = storageVolumeClazz.getMethod("getPath")
            val isRemovable: Method = storageVolumeClazz.getMethod("isRemovable")
            val result = getVolumeList.invoke(mStorageManager)
            val length = Array.getLength(result)
            for (i in 0 until length) {
                val storageVolumeElement = Array.get(result, i)
                //获取路径
                val path = getPath.invoke(storageVolumeElement) as String
                // 返回True，表示这个储存设备可以移除
                val removable = isRemovable.invoke(storageVolumeElement) as Boolean
                // Returns the first volume whose removable flag equals the request. With the
                // default false this is normally the built-in primary storage. The result is null
                // when no volume matches or when any reflection step throws one of the caught
                // exceptions.
                if (is_removable == removable) {
                    return path
                }
            }
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 获取app版本号
     *
     * @return 当前应用的版本号
     */
    fun getVerName(context: Context): String {
        var verName = ""
        try {
            val packageName: String = context.packageName
            // Returns an empty string when the package cannot be found.
            verName = context.packageManager
                .getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return verName
    }



    /**
     * Runs the block only when both values are non-null and passes them as non-null types. The
     * overloads further down do the same for three, four and five values.
     */
    fun <T1: Any, T2: Any> ifNotNull(value1: T1?, value2: T2?, bothNotNull: (T1, T2) -> Unit) {
        if (value1 != null && value2 != null) {
            bothNotNull(value1, value2)
        }
    }

    @JvmField
    val dbFileNames: kotlin.Array<String> = arrayOf("firmwares.db3","app_version_control.xml")

    fun initDatabase(ctx:Context) {
        LogUtils.d("Initialize Database")
        // The empty file name makes this return the directory with a trailing "/", so each name
        // can be appended directly.
        val filePath = getFilePath(ctx, "/database/","")
        val dir = File(filePath)
        FileUtils.createOrExistsDir(dir)
        for (name in dbFileNames) {
            val filePath1 = filePath + name
            val filePathCheck = File(filePath1)
            // Existing files are kept, so a copy already on the device is never replaced by the
            // bundled asset.
            if (!filePathCheck.exists()) {
                DBUtils.instance(ctx).copyAssetsFile(name, filePath1)
            }
        }
    }

    fun initDir(ctx:Context,dir: String) {
        LogUtils.d("Initialize Dir")
        // The crash directory is built under the non-removable storage path from getStoragePath,
        // not under the app-specific directory that getFilePath returns.
        val crashDir = getStoragePath(ctx)+"/$dir"+"/Crash"
        FileUtils.createOrExistsDir(File(crashDir))
        FileUtils.createOrExistsDir(File(getFilePath(ctx, "/database/","")))
    }

    fun isAscii(str:String):Boolean {
        // Only letters, digits, underscore, dot and hyphen are allowed; any other character,
        // including a space, makes the result false. An empty string returns true.
        val pattern =  Pattern.compile("[^a-zA-Z0-9_.-]")
        val matcher = pattern.matcher(str)
        // True when no character is outside the allowed set.
        return !matcher.find()
    }

    fun isDeveloperMode():Boolean {
        return SPUtils.getInstance("Utils").getBoolean("Developer Mode",false)
    }

    /**
     * 是否安装了应用
     * @param context
     * @param packageName
     * @return
     */
    fun isInstalled(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        //获取设备上所有应用程序的信息
        val list: List<PackageInfo> = packageManager.getInstalledPackages(0)
        val NamePackage:MutableList<String> = mutableListOf()
        for(i in list)
        NamePackage.add(i.packageName)
        return NamePackage.contains(packageName)
    }

    fun isLocEnabled(ctx:Context): Boolean {
        val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Location counts as enabled if either the GPS or the network provider is on.
        return gpsEnabled || networkEnabled
    }

    fun isMessyCode(strName: String): Boolean {
        // Whitespace is removed first and then all Unicode punctuation; the remaining characters
        // are counted.
        val p = Pattern.compile("\\s*|t*|r*|n*")
        val m = p.matcher(strName)
        var name = m.replaceAll("")
        name = name.replace("\\p{P}".toRegex(), "")
        val chars = name.trim { it <= ' ' }.toCharArray()
        val totalCount = chars.size.toFloat()
        var charCount = 0f
        for (c in chars) {
            // A character counts as garbled when it is neither a letter or digit nor in one of the
            // blocks isCjkChar accepts.
            if (!Character.isLetterOrDigit(c) && !isCjkChar(c)) {
                charCount++
            }
        }
        // True when more than 40% of the characters are garbled. Example: "ab☃☃☃" has 3 of 5
        // characters outside those classes, 0.6 > 0.4, so it is garbled. An input that becomes
        // empty gives 0/0 = NaN, and the comparison is false.
        return charCount / totalCount > 0.4
    }

    /**
     * 判断preference是否包含对应的key
     * @return true 是包含, false 包含不包含
     */
    fun isSpContain(name:String):Boolean {
        return SPUtils.getInstance("Utils").contains(name)
    }

    /**
     * 内存比较
     * @param data1
     * @param data2
     * @param len
     * @return false 不同
     */
    fun memcmp(data1: ByteArray?, data2: ByteArray?, len: Int): Boolean {
        if (data1 == null && data2 == null) {
            return true
        }
        if (data1 == null || data2 == null) {
            return false
        }
        // Identical arrays match regardless of len.
        if (data1.contentEquals(data2)) {
            return true
        }
        for (i in data1.indices) {
            // Otherwise only the first min(data1.size, data2.size, len) bytes are compared.
            // Example: [1,2,3] against [1,2,9] with len 2 returns true. A len of zero or less
            // compares nothing and returns true.
            if (i >= data2.size || i >= len) {
                break
            }
            if (data1[i] != data2[i]) {
                return false
            }
        }
        return true
    }
    /**
     * 获取当前系统时间
     *
     * @return
     */
    fun now():String {
        // Milliseconds follow the seconds after a colon, as in "12:30:45:123".
        return TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS",Locale.getDefault()))
    }

    fun save(key: String, value: Any){
        // Boolean, Float, Int, Long and String values use the matching typed put. Other values are
        // turned into Base64 text.
        if(value is Boolean)
            SPUtils.getInstance("Utils").put(key,value)
        else if(value is Float)
            SPUtils.getInstance("Utils").put(key,value)
        else if(value is Int)
            SPUtils.getInstance("Utils").put(key,value)
        else if(value is Long)
            SPUtils.getInstance("Utils").put(key,value)
        else if(value is String)
            SPUtils.getInstance("Utils").put(key,value)
        else {
            synchronized(SPUtils::class.java) {
                // Serializable is tested before Parcelable, so a class that implements both is
                // stored in serialized form and must be read with getSpByBean.
                if (value is Serializable) {
                    val base64 = serializeObject(value)
                    // An empty result means serialization failed. Nothing is written then, so any
                    // earlier value under the key stays.
                    if (base64.isNotEmpty()) {
                        SPUtils.getInstance("Utils").put(key, base64)
                    }
                } else if (value is Parcelable) {
                    val bytes = parcelableToBytes(value)
                    if (bytes.isNotEmpty()) {
                        SPUtils.getInstance("Utils").put(
                            key,
                            Base64.encodeToString(bytes, Base64.DEFAULT)
                        )
                    }
                } else {
                    throw IllegalArgumentException("the obj must implement Serializable")
                }


            }
        }

    }

    fun <T1: Any, T2: Any, T3: Any> ifNotNull(value1: T1?, value2: T2?, value3: T3?, bothNotNull: (T1, T2, T3) -> Unit) {
        if (value1 != null && value2 != null && value3 != null) {
            bothNotNull(value1, value2, value3)
        }
    }

    fun <T1: Any, T2: Any, T3: Any, T4: Any> ifNotNull(value1: T1?, value2: T2?, value3: T3?, value4: T4?, bothNotNull: (T1, T2, T3, T4) -> Unit) {
        if (value1 != null && value2 != null && value3 != null && value4 != null) {
            bothNotNull(value1, value2, value3, value4)
        }
    }

    fun <T1: Any, T2: Any, T3: Any, T4: Any, T5: Any> ifNotNull(value1: T1?, value2: T2?, value3: T3?, value4: T4?, value5: T5?, bothNotNull: (T1, T2, T3, T4, T5) -> Unit) {
        if (value1 != null && value2 != null && value3 != null && value4 != null && value5 != null) {
            bothNotNull(value1, value2, value3, value4, value5)
        }
    }

    fun isCjkChar(c: Char): Boolean {
        val ub = Character.UnicodeBlock.of(c)
        // Besides the CJK ideograph blocks, general punctuation, CJK symbols and full-width or
        // half-width forms also count, so isMessyCode does not treat those characters as garbled.
        return ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || ub === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || ub === Character.UnicodeBlock.GENERAL_PUNCTUATION || ub === Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || ub === Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
    }

    fun serializeObject(obj: Any?): String {
        var base64 = ""
        try {
            // 序列化
            val byteArrayOutputStream = ByteArrayOutputStream()
            val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
            // NotSerializableException is an IOException, so an object graph with a member that is
            // not serializable makes the method return an empty string.
            objectOutputStream.writeObject(obj)

            // 将序列化的数据转为Base64保存
            val base64Bytes: ByteArray = Base64.encode(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)
            base64 = String(base64Bytes, StandardCharsets.UTF_8)
            objectOutputStream.flush()
            objectOutputStream.close()
            byteArrayOutputStream.close()
        } catch (e: IOException) {
           e.printStackTrace()
        }
        return base64
    }

    /**
     * 输入文件名称
     * return file 路径
     */
    fun getFilePath(ctx: Context,dir: String, fileName:String): String {
        val dir1 = if ("mounted" == Environment.getExternalStorageState()) {
            ctx.getExternalFilesDir(dir)?.path ?: ""
        } else {
            ctx.filesDir.toString() + File.separator +dir
        }
        FileUtils.createOrExistsDir(File(dir1))
        return "$dir1/$fileName"
    }

    fun deserializeObject(base64: String):Any? {
        // An empty string stands for a missing key and returns null without decoding.
        if (base64 == "") return null
        var byteArrayInputStream: ByteArrayInputStream? = null
        var objectInputStream: ObjectInputStream? = null
        var result: Any? = null
        try {
            // 读取本地保存的Base64字符串并解码
            val byteArray = base64.toByteArray(charset("UTF-8"))
            // Base64.decode throws IllegalArgumentException on malformed input. It is not caught
            // here and reaches the caller; getSpByBean catches it.
            val bytesFromBase64: ByteArray = Base64.decode(byteArray, Base64.NO_WRAP)
            byteArrayInputStream = ByteArrayInputStream(bytesFromBase64)
            objectInputStream = ObjectInputStream(byteArrayInputStream)
            result = objectInputStream.readObject()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } finally {
            try {
                byteArrayInputStream?.close()
                objectInputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return result
    }

    fun parcelableToBytes(parcelable: Parcelable): ByteArray {
        // A pooled Parcel is filled, marshalled to a byte array and recycled before returning, so
        // only the bytes leave this method.
        val parcel = Parcel.obtain()
        parcel.setDataPosition(0)
        parcelable.writeToParcel(parcel,0)
        val bytes = parcel.marshall()
        LogUtils.d("ParcelableTest","bytes = $bytes"+"parcel$parcel")
        parcel.recycle()
        return bytes
    }

    fun bytesToParcel(bytes: ByteArray): Parcel {
        val parcel = Parcel.obtain()
        // unmarshall leaves the position at the end of the data, so it is reset to 0 so that reads
        // start at the beginning.
        parcel.unmarshall(bytes,0,bytes.size)
        parcel.setDataPosition(0)
        return parcel
    }

    fun startServer(ctx: Context,channelId:String,channelTitle:String,channelContent:String,@DrawableRes smallId:Int,@DrawableRes largeId:Int,importance:Int=0) {
        val serverIntent = Intent(ctx, MyService::class.java)
        // The notification channel settings and icons go to MyService as intent extras under these
        // keys.
        serverIntent.putExtra("CHANNEL_ID", channelId)
        serverIntent.putExtra("CHANNEL_NAME", channelTitle)
        serverIntent.putExtra("CHANNEL_CONTENT", channelContent)
        serverIntent.putExtra("CHANNEL_SMALL_ICON", smallId)
        serverIntent.putExtra("CHANNEL_LARGE_ICON", largeId)
        serverIntent.putExtra("IMPORTANCE", importance)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a background app must start this service with startForegroundService.
            ctx.startForegroundService(serverIntent)
        } else {
            ctx.startService(serverIntent)
        }
    }

    fun stopServer(ctx: Context){
        // Stops MyService whether it was started as a foreground service or as a plain service.
        ctx.stopService(Intent(ctx, MyService::class.java))
    }

    fun stringFilter(str:String):String{
        var s = str
        val regEx = "[^a-zA-Z0-9_\\-. ]"
        val p = Pattern.compile(regEx)
        val m = p.matcher(s)
        // Keeps letters, digits, underscore, hyphen, dot and space, then trims the ends. Example:
        // " a/b c! " becomes "ab c".
        s = m.replaceAll("").trim { it <= ' ' }
        return s
    }
}
