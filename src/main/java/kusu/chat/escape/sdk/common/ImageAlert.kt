/*
 * Dialog that shows one picture: setImage stores it and returns the fragment for chaining into
 * show, and onCreateView loads it with Picasso into a bare ImageView, with a loading drawable
 * first and an error drawable on failure.
 */
package kusu.chat.escape.sdk.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.squareup.picasso.Picasso

import kusu.chat.escape.sdk.R

/**
 * A dialog with the picture at full size.
 */
class ImageAlert : DialogFragment() {
    private var image: String? = null

    fun setImage(image: String) = apply { this.image = image }

    fun show(manager: FragmentManager) = show(manager, null)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = ImageView(inflater.context).apply {
        Picasso.get().load(image).placeholder(R.drawable.ic_im_load).error(R.drawable.ic_im_error).into(this)
    }
}
