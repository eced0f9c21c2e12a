package kusu.chat.escape.sdk.common

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A vertical list of the screen.
 */
class AdvancedLinearLayoutManager(context: Context) : LinearLayoutManager(context)
