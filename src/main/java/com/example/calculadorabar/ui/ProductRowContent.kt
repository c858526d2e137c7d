/*
 * Draws one product as a card row inside a Column: a left column with the name, the price and a
 * small rounded tag, and a right group with edit and delete buttons. The row reads data only from
 * the given product and changes nothing directly. Edit writes the product into the shared
 * editingProduct state for whoever reads it, and delete hands the product's id to the view model.
 */
package com.example.calculadorabar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.calculadorabar.data.Product

@Composable
fun ColumnScope.ProductRowContent(product: Product, viewModel: BarViewModel, editingProduct: MutableState<Product?>) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column whatever width the buttons leave, so a long name wraps
        // instead of pushing the buttons out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = product.name,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // format uses the device's default locale, so a price of 3.5 shows as "3.50 €", or
                // as "3,50 €" where the locale uses a decimal comma.
                Text(
                    text = "%.2f €".format(product.price),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The rounded surfaceVariant background sits behind whatever ProductSurfaceContent
                // draws for this product.
                Surface(
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    shape = RoundedCornerShape(6.dp)
                ) {
                    ProductSurfaceContent(product)
                }
            }
        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Only records which product is being edited in the caller-owned state; no data
            // changes here.
            IconButton(onClick = {
                editingProduct.value = product
            }) {
                EditIcon()
            }
            // Deletion is requested at once by id, with no confirmation step in this row.
            IconButton(onClick = {
                viewModel.deleteProduct(product.id)
            }) {
                DeleteIcon()
            }
        }
    }
}
