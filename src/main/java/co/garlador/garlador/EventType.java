/*
 * Kinds of Event; Gson reads and writes the SerializedName strings rather than the constant names.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public enum EventType {

    @SerializedName(value = "receivedShareOpened")
    RECEIVED_SHARE_OPENED,

    @SerializedName(value = "sentShareOpened")
    SENT_SHARE_OPENED,

    @SerializedName(value = "linkClicked")
    LINK_CLICKED,

}
