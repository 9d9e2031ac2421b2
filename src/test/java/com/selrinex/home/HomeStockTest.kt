/*
 * Covers MainActivity's STOCK tab through its compose UI. Each test uses its own agent mobile
 * through launchMain, and products and transactions are read per mobile, so counts start clean.
 * The tests add, search, edit and delete products, change stock with IN and OUT entries, and check
 * report totals. Assertions use both the on-screen text and DatabaseHelper rows.
 */
package com.selrinex.home

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.selrinex.MyApp
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.Product
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Stock dashboard and reports, through MainActivity's STOCK tab. */
@RunWith(RobolectricTestRunner::class)
class HomeStockTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val db = DatabaseHelper(ApplicationProvider.getApplicationContext<MyApp>())

    /**
     * The list is the node that supports scrolling to a child; the getter looks it up again on
     * each use, after the screen has changed.
     */
    private val list get() = compose.onNode(hasScrollToNodeAction())

    private fun addProduct(name: String, tags: String) {
        // The label is matched in the unmerged tree, where it is its own text node.
        compose.onNodeWithText("Add Product", useUnmergedTree = true).performClick()
        compose.fill("Product Name *", name)
        compose.fill("Product SEO Search Keywords", tags)
        compose.onNodeWithText("Save Product").performClick()
    }

    @Test
    fun addTwoSearchByTagAndBlankNameAddsNothing() {
        launchMain("9822200001").use {
            addProduct("Vivo Y12 Display", "screen lcd")
            addProduct("Nokia Charger", "cable adapter")
            compose.onNodeWithText("Products (2)").assertExists()
            list.performScrollToNode(hasText("Vivo Y12 Display"))
            list.performScrollToNode(hasText("Nokia Charger"))

            // The list is scrolled until the search field is composed before text is typed into
            // it.
            list.performScrollToNode(hasSetTextAction())
            // "LCD" finds the product only through its keyword "lcd", so the search ignores case
            // and includes keywords.
            compose.onNode(hasSetTextAction()).performTextInput("LCD")
            compose.onNodeWithText("Products (1)").assertExists()
            list.performScrollToNode(hasText("Vivo Y12 Display"))
            compose.onNodeWithText("Nokia Charger").assertDoesNotExist()

            // Saving with an empty name shows a toast and adds no row; the count stays at 2.
            compose.onNodeWithText("Add Product", useUnmergedTree = true).performClick()
            compose.onNodeWithText("Save Product").performClick()
            assertEquals("Product Name zaroori hai", ShadowToast.getTextOfLatestToast())
            assertEquals(2, db.getAllProducts("9822200001").size)
        }
    }

    @Test
    fun editChangesThePrice() {
        launchMain("9822200002", Product(name = "Realme Battery", category = "Battery", sellingPrice = 500.0)).use {
            compose.onNodeWithContentDescription("Edit").performClick()
            compose.fill("Selling Price (₹)", "649")
            compose.onNodeWithText("Update Product").performClick()
            assertEquals(649.0, db.getAllProducts("9822200002").single().sellingPrice, 0.0)
            // A substring match, because the card line carries more text than the price.
            compose.onNodeWithText("Sell: ₹649.0", substring = true).assertExists()
        }
    }

    @Test
    fun deleteRemovesOnlyTheConfirmedProduct() {
        launchMain("9822200003", Product(name = "Keep Me", category = "A"), Product(name = "Remove Me", category = "A")).use {
            // Newest first, so the first delete icon belongs to "Remove Me".
            compose.onAllNodesWithContentDescription("Delete")[0].performClick()
            compose.onNodeWithText("Delete Permanently").performClick()
            compose.onNodeWithText("Products (1)").assertExists()
            assertEquals(listOf("Keep Me"), db.getAllProducts("9822200003").map { it.name })
        }
    }

    @Test
    fun stockInAndOutChangeQuantityAndAddTransactions() {
        launchMain("9822200004", Product(name = "Samsung Folder", category = "Cover", quantity = 10)).use {
            list.performScrollToIndex(2) // the list end, clear of the add button
            compose.onNodeWithText("Stock IN").performClick()
            compose.fill("Quantity (Pcs)", "5")
            compose.fill("Note", "Supplier aaya")
            compose.onNodeWithText("Save").performClick()
            // Stock goes from 10 to 15 after IN 5.
            compose.onNodeWithText("Stock: 15 Pcs").assertExists()

            list.performScrollToIndex(2) // the list end, clear of the add button
            compose.onNodeWithText("Stock OUT").performClick()
            // A quantity of 0 is refused with a toast; the dialog stays open for the next value.
            compose.fill("Quantity (Pcs)", "0")
            compose.onNodeWithText("Save").performClick()
            assertEquals("Sahi quantity daalein", ShadowToast.getTextOfLatestToast())
            compose.fill("Quantity (Pcs)", "12")
            compose.onNodeWithText("Save").performClick()
            // 15 minus 12 leaves 3, which is shown with the low-stock mark.
            compose.onNodeWithText("Stock: 3 Pcs (Low Stock!)").assertExists()

            val tx = db.getTransactions("9822200004")
            // Transactions come back newest first, so tx[1] is the IN entry that holds the note.
            assertEquals(listOf("OUT" to 12, "IN" to 5), tx.map { it.type to it.quantityChange })
            assertEquals("Supplier aaya", tx[1].note)
        }
    }

    @Test
    fun reportsShowTotalsFromTransactions() {
        val m = "9822200005"
        launchMain(m, Product(name = "Boat Earphone", category = "Audio", quantity = 10, purchasePrice = 100.0, sellingPrice = 150.0)).use {
            val id = db.getAllProducts(m).single().id
            // The stock is changed straight through the database: IN 4, then OUT 3.
            db.updateStockQuantity(id, 4, true, "purchase", m)
            db.updateStockQuantity(id, 3, false, "counter sale", m)

            compose.onNodeWithText("View Stock Transaction History & Reports").performClick()
            // The totals come from these two transactions: sale 3 × 150 = 450, purchase 4 × 100 =
            // 400, and profit 450 − 400 = 50.
            compose.onNodeWithText("Total Sale: ₹450.00").assertExists()
            compose.onNodeWithText("Total Purchase: ₹400.00").assertExists()
            compose.onNodeWithText("Total Profit: ₹50.00").assertExists()
            // The two transactions count as 2 unsynced bills, and no sync has run yet.
            compose.onNodeWithText("Unsynced Bills: 2").assertExists()
            compose.onNodeWithText("Last Sync: Never").assertExists()
            // The list is scrolled to each row before it is checked.
            list.performScrollToNode(hasText("IN 4"))
            list.performScrollToNode(hasText("counter sale"))
            compose.onNodeWithText("OUT 3").assertExists()
        }
    }
}
