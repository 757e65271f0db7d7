/*
 * Carries a Bluetooth device and a password string across Android components as a Parcelable, with
 * CREATOR rebuilding instances through the Parcel constructor.
 */
package com.torveren.core.bean

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable

data class NameAndPwd(var device: BluetoothDevice? = null, var pwd: String = "") : Parcelable {
  /**
   * Reads the fields in the order writeToParcel writes them, device then pwd; a null string is
   * read back as empty.
   */
  constructor(parcel: Parcel) : this(
    parcel.readParcelable(BluetoothDevice::class.java.classLoader),
    parcel.readString() ?: ""
  ) {
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeParcelable(device, flags)
    parcel.writeString(pwd)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<NameAndPwd> {
    override fun createFromParcel(parcel: Parcel): NameAndPwd {
      return NameAndPwd(parcel)
    }

    override fun newArray(size: Int): Array<NameAndPwd?> {
      return arrayOfNulls(size)
    }
  }
}
