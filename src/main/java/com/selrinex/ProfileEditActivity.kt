/*
 * Hosts a Compose form that loads the shop profile from UserSession into local state, lets the
 * user edit it, and writes it back in one call. The activity only sets the content and passes
 * finish() as the back action, so both the top-bar arrow and a successful save close it. The five
 * fields are read from the session once, when the screen first composes. Edits live only in
 * remembered state until Save, so leaving by Back discards them. Save trims every value before
 * storing it.
 */
package com.selrinex

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selrinex.util.UserSession

class ProfileEditActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ProfileEditScreen(onBack = { finish() })
        }
    }
}

/**
 * Shop details kept in UserSession. A blank shop name is refused and nothing is saved.
 */
@Composable
fun ProfileEditScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so one UserSession, built from the composable's context, is reused across
    // recompositions instead of being rebuilt on every keystroke.
    val session = remember { UserSession(context) }

    // Each field is seeded from the session only on first composition, because remember has no
    // keys. A change made to the session elsewhere while this screen is shown is therefore not
    // picked up.
    var shopName by remember { mutableStateOf(session.getShopName()) }
    var ownerName by remember { mutableStateOf(session.getOwnerName()) }
    var email by remember { mutableStateOf(session.getEmail()) }
    var address by remember { mutableStateOf(session.getAddress()) }
    var pinCode by remember { mutableStateOf(session.getPinCode()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Edit Profile") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }
            )
        }
    ) { p ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(p)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The asterisk marks the one field the Save button checks; every other field may be
            // left empty.
            OutlinedTextField(value = shopName, onValueChange = { shopName = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Shop Name *") })
            OutlinedTextField(value = ownerName, onValueChange = { ownerName = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Owner Name") })
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            // Address is the only field without singleLine, so it can wrap onto several lines.
            OutlinedTextField(value = address, onValueChange = { address = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Address") })
            // KeyboardType.Number only chooses the soft keyboard. onValueChange accepts any text
            // and no digit check is made here.
            OutlinedTextField(
                value = pinCode,
                onValueChange = { pinCode = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Pin Code") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Button(
                onClick = {
                    if (shopName.isBlank()) {
                        // isBlank treats a whitespace-only name like an empty one: for "   " this
                        // toast shows and the screen stays open.
                        Toast.makeText(context, "Shop Name zaroori hai", Toast.LENGTH_SHORT).show()
                    } else {
                        // Trimming happens only at save time, so the fields on screen keep any
                        // surrounding spaces while " My Shop " is stored as "My Shop".
                        session.saveShopDetails(shopName.trim(), ownerName.trim(), email.trim(), address.trim(), pinCode.trim())
                        Toast.makeText(context, "Profile Save Ho Gaya!", Toast.LENGTH_SHORT).show()
                        // onBack runs finish(), so the toast stays visible over whichever activity
                        // comes next.
                        onBack()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save Profile") }
        }
    }
}
