/*
 * Sells three one-time donation products through the Play Billing library. onCreate connects a
 * BillingClient, and a successful setup runs setupInventory, which fetches the product details,
 * labels the radio buttons with prices and leaves the wait screen. onDonate launches the purchase
 * flow for the checked product. onPurchasesUpdated consumes fresh purchases, and onConsumeResponse
 * then shows thanks. Errors, thanks and pending notices all appear as dialogs whose close button
 * finishes the activity.
 */
package ru.zaltanix.lectionary

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

import ru.zaltanix.lectionary.util.HomeCompatActivity
import ru.zaltanix.lectionary.util.UiThread

class DonateActivity : HomeCompatActivity(), PurchasesUpdatedListener, ConsumeResponseListener {

	/**
	 * Built in onCreate before the connection starts; onDestroy ends that connection.
	 */
	private lateinit var billingClient: BillingClient

	/**
	 * The order of these ids fixes the index shared with productDetails and radioButtons, so
	 * radio0 stands for donate_1, radio1 for donate_2 and radio2 for donate_5.
	 */
	val productArray = arrayOf("donate_1", "donate_2", "donate_5")
	/**
	 * An entry stays null until setupInventory receives details for that id; onDonate treats a
	 * null entry as an error.
	 */
	val productDetails = arrayOfNulls<ProductDetails>(productArray.size)
	val radioButtons = arrayOfNulls<RadioButton>(productArray.size)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_donate)

		// These assignments must follow the order of productArray, because the price labels and
		// purchases are looked up by the same index.
		radioButtons[0] = findViewById(R.id.radio0)
		radioButtons[1] = findViewById(R.id.radio1)
		radioButtons[2] = findViewById(R.id.radio2)

		findViewById<Button>(R.id.btn_donate).apply {
			setOnClickListener {
				onDonate()
			}
		}
		findViewById<Button>(R.id.btn_cancel).apply {
			setOnClickListener {
				finish()
			}
		}

		// initialize billing
		billingClient = BillingClient.newBuilder(this)
			.setListener(this)
			.enablePendingPurchases()
			.build()

		// connect to the Google Play
		billingClient.startConnection(object : BillingClientStateListener {
			// Only an OK setup loads the products. Any other code shows the result's debug
			// message, or the generic connection text when that message is blank.
			override fun onBillingSetupFinished(billingResult: BillingResult) {
				if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
					// The BillingClient is ready.
					setupInventory()
				} else {
					errMsg(billingResult)
				}
			}
			// No reconnect is attempted; the dialog's close button ends the activity.
			override fun onBillingServiceDisconnected() {
				errMsg(txt(R.string.donate_check_connection))
			}
		})
	}

	override fun onDestroy() {
		super.onDestroy()
		billingClient.endConnection()
	}

	public fun txt(id: Int) = resources.getString(id)

	private fun onDonate() {
		// If no radio button is checked, getCheckedRadioId falls back to the first product.
		val productDetail = productDetails.get(getCheckedRadioId())
		if (productDetail == null) {
			// A null message makes errMsg show the generic connection text.
			errMsg(null as String?)
			return
		}
		val productDetailsParamsList = listOf(
			BillingFlowParams.ProductDetailsParams.newBuilder()
				.setProductDetails(productDetail)
				.build()
		)
		val billingFlowParams = BillingFlowParams.newBuilder()
			.setProductDetailsParamsList(productDetailsParamsList)
			.build()
		val result = billingClient.launchBillingFlow(this@DonateActivity, billingFlowParams)
		if (result.responseCode == BillingClient.BillingResponseCode.OK) {
			// The choices stay hidden until onPurchasesUpdated reports the result of the purchase
			// flow.
			waitScreen(true)
		} else {
			errMsg(result)
		}
	}

	override fun onPurchasesUpdated(billingResult: BillingResult, purchases : MutableList<Purchase>?) {
		// Any non-OK code, including a user cancel, or a null list goes to the error dialog.
		if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
			var pendingMessageShown = false
			for (purchase in purchases) {
				// Purchased items not yet acknowledged are consumed, which lets the same product
				// be bought again. Pending purchases share a single notice per callback.
				if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
					consumePurchase(purchase)
				} else if (purchase.purchaseState == Purchase.PurchaseState.PENDING && !pendingMessageShown) {
					pendingMsg()
					pendingMessageShown = true
				}
			}
		} else {
			errMsg(billingResult)
		}
	}	

	override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
		if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
			thanksMsg()
		} else {
			errMsg(billingResult)
		}
	}

	/**
	 * The result comes back through onConsumeResponse, because this activity is the listener.
	 */
	private fun consumePurchase(purchase: Purchase) {
		val consumeParams =
			ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.purchaseToken)
				.build()
		billingClient.consumeAsync(consumeParams, this)
	}

	/**
	 * Example: with only radio2 checked the result is 2. With none checked, indexOfFirst gives -1,
	 * which is raised to 0.
	 */
	private fun getCheckedRadioId() : Int = radioButtons.indexOfFirst { it?.isChecked == true }.coerceAtLeast(0)

	private fun errMsg(result: BillingResult) {
		errMsg(result.debugMessage)
	}

	/**
	 * The dialog is built inside UiThread.runOnUiThread because its callers include billing
	 * listeners.
	 */
	private fun errMsg(err: String?) {
		UiThread.runOnUiThread(this) {
			AlertDialog.Builder(this@DonateActivity)
				.setMessage(if (err.isNullOrBlank()) txt(R.string.donate_check_connection) else err)
				.setTitle(R.string.txt_error)
				.setIcon(R.drawable.ic_error)
				.setNegativeButton(R.string.txt_close) { _, _ ->
					finish()
				}
				.create()
				.show()
		}
	}

	private fun thanksMsg() {
		UiThread.runOnUiThread(this) {
			AlertDialog.Builder(this@DonateActivity)
				.setMessage(R.string.donate_thanks)
				.setTitle(R.string.txt_thanks)
				.setNegativeButton(R.string.txt_close) { _, _ ->
					finish()
				}
				.create()
				.show()
		}
	}

	private fun pendingMsg() {
		UiThread.runOnUiThread(this) {
			AlertDialog.Builder(this@DonateActivity)
				.setMessage(R.string.donate_pending)
				.setTitle(R.string.txt_thanks)
				.setNegativeButton(R.string.txt_close) { _, _ ->
					finish()
				}
				.create()
				.show()
		}
	}

	/**
	 * true shows a wait text and the progress bar and hides the choices and both buttons; false
	 * does the reverse.
	 */
	fun waitScreen(enable: Boolean) {
		UiThread.runOnUiThread(this@DonateActivity) {
			val vis: Int
			if (enable) {
				findViewById<TextView>(R.id.text_view).setText(R.string.txt_wait)
				findViewById<View>(R.id.progress_bar).visibility = View.VISIBLE
				vis = View.GONE
			}
			else {
				findViewById<TextView>(R.id.text_view).setText(R.string.donate_choose)
				findViewById<View>(R.id.progress_bar).visibility = View.GONE
				vis = View.VISIBLE
			}
			findViewById<View>(R.id.radio_group).visibility = vis
			findViewById<View>(R.id.btn_donate).visibility = vis
			findViewById<View>(R.id.btn_cancel).visibility = vis
		}
	}

	private fun setupInventory() {
		// All three ids are queried in one request as in-app products.
		val productList = productArray.map{ QueryProductDetailsParams.Product.newBuilder()
			.setProductId(it)
			.setProductType(BillingClient.ProductType.INAPP)
			.build() }
		val  queryProductDetailsParams =
			QueryProductDetailsParams.newBuilder()
				.setProductList(productList)
		billingClient.queryProductDetailsAsync(
			queryProductDetailsParams.build(),
			ProductDetailsResponseListener { billingResult: BillingResult,
											 productDetailsList: MutableList<ProductDetails> ->
				// check billingResult
				// process returned productDetailsList
				if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
					UiThread.runOnUiThread(this@DonateActivity) {
						for (i in 0 until productDetailsList.size) {
							// Details are matched by product id, so the order of the response does
							// not matter. Ids not in productArray give -1 and are skipped.
							val di = productArray.indexOf(productDetailsList[i].productId)
							if (di >= 0) {
								productDetails[di] = productDetailsList[i]
								// The price is null when a product has no one-time offer, which
								// leaves the button without a label.
								radioButtons[di]?.text = productDetails[di]?.oneTimePurchaseOfferDetails?.formattedPrice
							}
						}
						// This runs even when the list is empty, so the choices reappear with
						// whatever labels were set.
						waitScreen(false)
					}
				} else
					errMsg(billingResult)
			}
		)
	}

	override fun onPointerCaptureChanged(hasCapture: Boolean) {}

}
