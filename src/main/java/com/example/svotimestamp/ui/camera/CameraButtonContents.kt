/*
 * Builds the camera screen's button contents as parameterless composable lambdas held in one
 * internal object, each with the shape of a button content slot. Most draw a single icon with a
 * content description. The upload one lays an icon and a bold label side by side. They share no
 * state and read drawable resources only when composed.
 */
package com.example.svotimestamp.ui.camera

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.svotimestamp.R

/**
 * As an object, each lambda is created once and reused on every recomposition instead of being
 * rebuilt per call.
 */
internal object CameraButtonContents {
  // Advanced settings button icon
  val advancedSettingsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Settings,
        contentDescription = "Advanced Settings",
        tint = Color.White)
  }

  // Upload button content: icon followed by label
  val uploadButtonContent: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 11.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
      // painterResource needs a composition, which the lambda body provides. The 18 dp icon sits 5
      // dp from an 11 sp label.
      Image(painter = painterResource(R.drawable.ic_action_upload_checked),
          contentDescription = "Upload Custom Timestamp",
          modifier = Modifier.size(18.dp))
      // The label is a literal rather than a string resource, so it stays the same in every
      // locale.
      Text(text = "Upload & Timpa",
          color = Color.White,
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold)
    }
  }

  // Switch camera button icon
  val switchCameraIcon: @Composable () -> Unit = {
    Image(painter = painterResource(R.drawable.ic_action_switch_camera1),
        contentDescription = "Switch Camera",
        modifier = Modifier.size(28.dp))
  }

  // Timestamp settings button icon
  val timestampSettingsIcon: @Composable () -> Unit = {
    Image(painter = painterResource(R.drawable.clock),
        contentDescription = "Timestamp Settings",
        modifier = Modifier.size(42.dp))
  }
}
