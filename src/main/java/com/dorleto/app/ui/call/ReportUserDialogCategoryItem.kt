/*
 * Draws one report category as a row with a radio button, an 8 dp gap and then the label. The
 * caller decides which row is selected through isSelected. A click writes catId into the shared
 * selectedCategory state through setSelectedCategory.
 */
package com.dorleto.app.ui.call

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.ui.theme.strangleCream
import com.dorleto.app.ui.theme.strangleMagentaGlow
import com.dorleto.app.ui.theme.textSecondary

// One selectable report category row: a radio button followed by the category label.
@Composable
internal fun ReportUserDialogCategoryItem(
    isSelected: Boolean,
    catId: String,
    catLabel: String,
    selectedCategory: MutableState<String>
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = isSelected,
            onClick = remember(catId) { { setSelectedCategory(selectedCategory, catId) } },
            colors = RadioButtonDefaults.colors(selectedColor = strangleMagentaGlow)
        )
        Spacer(Modifier.width(8.dp))
        // The label colour follows isSelected, not selectedCategory, so it changes only when the
        // caller recomposes with a new flag.
        Text(catLabel, color = if (isSelected) strangleCream else textSecondary, fontSize = 13.sp)
    }
}
