/*
 * Wraps an IabHelper billing session behind polling-style methods: callers start work with setup,
 * requestProductData or fixRequestProductDetails, then read flags and lists rather than receiving
 * callbacks. The four listener fields take the helper's asynchronous results and write them into
 * the shared lists and flags while holding mLock. _mIsProcessing acts as a one-operation gate: the
 * request methods and finishTransaction refuse to start while it is set, and the purchase, consume
 * and product-details listeners clear it. Owned purchases collect in the transaction list until
 * finishTransaction consumes one by order id. Purchase results only reach the purchase listener
 * when the host activity forwards its results through handleActivityResult.
 */
package jp.co.cyvitec.plugin;

import android.app.Activity;
import android.content.Intent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyvitec.plugin.util.IabHelper;
import jp.co.cyvitec.plugin.util.IabResult;
import jp.co.cyvitec.plugin.util.Inventory;
import jp.co.cyvitec.plugin.util.LogMng;
import jp.co.cyvitec.plugin.util.Purchase;
import jp.co.cyvitec.plugin.util.SkuDetails;

public class InAppPurchaseManager {
	/**
	 * Created in setup; if the MD5 digest cannot be obtained, setup returns false before any
	 * helper is built.
	 */
	MessageDigest	mMD5;
	
	// Purchase base
	IabHelper mHelper;
	/**
	 * Owned, unconsumed purchases. A successful inventory query replaces the whole list, a
	 * successful purchase adds or replaces one entry, and finishTransaction removes one.
	 */
	List<Purchase> _mTransactionList = new ArrayList<Purchase>();
	/**
	 * SKUs from purchase failures logged as item unavailable; emptied by clearLastError and at the
	 * start of requestProductData.
	 */
	List<String> _mLastInvalidProductList = new ArrayList<String>();
	/**
	 * Purchases from failed purchase attempts, read back by order id through
	 * getLastErrorTransactionListAtIndex.
	 */
	List<Purchase> _mLastErrorTransactionList = new ArrayList<Purchase>();
	/**
	 * SKU to details from the latest product-details query; emptied before each query and again
	 * when its result arrives.
	 */
	Map<String,SkuDetails> _mLastProductMap = new HashMap<String,SkuDetails>();
	/**
	 * SKUs gathered between startRequestProductDetails and fixRequestProductDetails; as a set, a
	 * repeated SKU is requested once.
	 */
	Set<String> _mRequestProductDetailsSet = new HashSet<String>();
	boolean _mIsLastCancel = false;
	boolean _mIsLastError = false;
	boolean _mIsFinished = false;
    /**
     * Set when a purchase, detail query or consume starts and cleared by its listener or by an
     * exception while starting it.
     */
    boolean _mIsProcessing = false;
    /**
     * True from launching the purchase flow until the purchase listener runs.
     */
    boolean _mIsPaymenting = false;
    /**
     * When set, requestProductData queries the product's details instead of launching a purchase.
     */
    boolean _mTestMode = false;
	
	Activity mActivity = null;
	/**
	 * Guards every underscore-prefixed field, because the listeners can run on a different thread
	 * than the polling caller.
	 */
	Object mLock = new Object();
	
	/**
	 * On failure, only the error flag is set and the previous transaction list is kept. This
	 * listener leaves _mIsProcessing alone, so an inventory query never blocks other requests.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			LogMng.logDebug("Query inventory finished." );
            if (result.isFailure()) {
            	LogMng.logDebug("Failed to query inventory: " + result);
            	synchronized( mLock ) {
                    _mIsLastError = true;
				}
                return;
            }
			synchronized( mLock ) {
				// Clearing before refilling drops purchases that are no longer in the inventory.
				_mTransactionList.clear();
				List<Purchase> purchases = inventory.getAllPurchases();
				for( int i=0; i<purchases.size(); i++ ) {
					Purchase purchase = purchases.get(i);
		    		_mTransactionList.add(purchase);
		    		LogMng.logDebug("Add inventory purchase:" + purchase);
		    	}
			}
            LogMng.logDebug("Initial inventory query finished.");
		}
	};
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Classifies the result into local variables first, then applies them in one locked block,
        // so a poller never sees the flags cleared while the lists are half updated.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase, String sku) {
        	LogMng.logDebug("Purchase finished: " + result + ", purchase: " + purchase);
        	String		addLastInvalid = null;
        	Purchase	addLastError = null;
        	Purchase	addTransaction = null;
        	boolean		killedActivity = false;
        	boolean		isLastError = false;
        	boolean		isLastCancel = false;
        	
            if (result.isFailure()) {
            	if(IabHelper.IABHELPER_USER_CANCELLED == result.getResponse()) {
            		LogMng.logDebug("Purchase Cancel: " + result);
            		isLastCancel = true;
            	}
            	else if(4 == result.getResponse() ) {
            		LogMng.logDebug("Purchase item unavailable: " + result);
                    isLastError = true;
            		addLastInvalid = sku;
                    addLastError = purchase;
            	}
            	else if(7 == result.getResponse() ) {
            		LogMng.logDebug("Purchase item already owned: " + result);
            		killedActivity = true;
            	}
            	else if(IabHelper.IABHELPER_NULL_DATA == result.getResponse() ) {
            		LogMng.logDebug("Purchase failed intent null(app restart): " + result);
                    isLastError = true;
            		killedActivity = true;
            	}
            	else {
                    LogMng.logDebug("Purchase failed: " + result);
                    isLastError = true;
                    addLastError = purchase;
            	}
            }
            else {
                addTransaction = purchase;
            }

            synchronized( mLock ) {
	            if( addTransaction != null ) {
	        		// Removes the first entry whose order id contains the new one before
	        		// appending, so a purchase already loaded by an inventory query is not listed
	        		// twice. For example, a list holding "X.1" and a new "X.1" ends with one
	        		// "X.1", now last.
	        		int len = _mTransactionList.size();
	        		for(int i=0; i < len; i++) {
	        			Purchase tmpPurchase = _mTransactionList.get(i);
	        			if(tmpPurchase.getOrderId().contains(addTransaction.getOrderId())) {
	        				_mTransactionList.remove(i);
	        				break;
	        			}
	        		}
	        		_mTransactionList.add(addTransaction);
	            }
	            if( addLastInvalid != null ) {
	            	_mLastInvalidProductList.add(addLastInvalid);
	            }
	            if( addLastError != null ) {
	            	_mLastErrorTransactionList.add(addLastError);
	            }
	            if( isLastCancel ) {
	            	_mIsLastCancel = true;
	            }
	            if( isLastError ) {
	            	_mIsLastError = true;
	            }
	            // Cleared on every outcome so the next request can start.
	            _mIsPaymenting = false;
            	_mIsFinished = true;
            	_mIsProcessing = false;
			}
            
            // Runs outside the lock; the inventory listener takes mLock itself.
            if( killedActivity ) {
            	mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        }
    };
	
	// Clean Transaction
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Clears the gate whatever the result. finishTransaction has already removed the purchase,
        // so after a failed consume it stays absent until the next inventory query.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogMng.logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);
            synchronized( mLock ) {
                _mIsProcessing = false;
			}
        }
    };
    
    // Callback for product details request
    IabHelper.QueryProductDetailsFinishedListener mProductDetailsFinishedListener = new IabHelper.QueryProductDetailsFinishedListener() {
        // A null result counts as failure and leaves the map empty. Otherwise each SKU is keyed
        // once, so a duplicate SKU keeps its last details.
        public void onQueryProductDetailsFinished(List<SkuDetails> result) {
            synchronized( mLock ) {
                _mLastProductMap.clear();
                if( result == null ) {
                    _mIsLastError = true;
                }
                else {
                    int len = result.size();
                    for(int i=0; i<len; i++) {
                        SkuDetails skuDetails = result.get(i);
                        _mLastProductMap.put(skuDetails.getSku(), skuDetails);
                        LogMng.logDebug("Add SkuDetails sku:" + skuDetails.getSku() + " price:" + skuDetails.getPriceInt());
                    }
                }
            	_mIsFinished = true;
            	_mIsProcessing = false;
			}
        		
        }
    };
	
	/**
	 * Returns true without work when a helper is already set up or setting up. Otherwise it
	 * disposes any old helper, resets the flags, the product map and the request set, and starts
	 * asynchronous setup. The transaction and error lists are kept. True only means setup began;
	 * canMakePurchases reports when it is done.
	 */
	public boolean  setup( Activity act, String base64EncodedPublicKey ) {
		if( mHelper != null ) {
			if( mHelper.isSetupDone() ) {
				LogMng.logDebug( "InAppPurchaseManager is already set up." );
				return true;
			}
			if( mHelper.isSetupping() ) {
				LogMng.logDebug( "InAppPurchaseManager now setupping." );
				return true;
			}
		}
		dispose();

		mActivity = act;
		
		try { 
			mMD5 = MessageDigest.getInstance( "MD5" ); 
		}
		catch( NoSuchAlgorithmException e ) {
			return false;
		}
		
		mHelper = new IabHelper( act, base64EncodedPublicKey );
		mHelper.enableDebugLogging();
		
		synchronized( mLock ) {
            _mIsProcessing = false;
            _mIsPaymenting = false;
            _mIsLastError = false;
            _mIsLastCancel = false;
            _mTestMode = false;
			_mLastProductMap.clear();
            _mRequestProductDetailsSet.clear();
		}
		
		LogMng.logDebug( "Starting setup." );
		
		mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
			// On success, chains an inventory query so already-owned purchases fill the
			// transaction list.
			public boolean onIabSetupFinished(IabResult result) {
                LogMng.logDebug("Setup finished.");
                
                if (!result.isSuccess()) {
                	LogMng.logDebug ("Problem setting up in-app billing: " + result);
                    return false;
                }
                
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync(mGotInventoryListener);
                
                return true;
			}
		});
		// Returned before the setup listener has run.
		return true;
	}

	public void queryInventory() {
		if( mHelper != null ) {
               mHelper.queryInventoryAsync(mGotInventoryListener);
		}
	}
	
	public void dispose() {
			if (mHelper != null) mHelper.dispose();
			mHelper = null;
	}

	public boolean canMakePurchases() {
		if( mHelper == null ) {
			return false;
		}

		return mHelper.isSetupDone();
	}

	/**
	 * Leaves the cancel flag alone; clearLastCancel resets that separately.
	 */
	public void clearLastError() {
		synchronized( mLock ) {
			_mLastInvalidProductList.clear();
			_mLastErrorTransactionList.clear();
			_mIsLastError = false;
		}
	}
	
	public void clearLastCancel() {
		synchronized( mLock ) {
			_mIsLastCancel = false;
		}
	}

	public int getTransactionListSize() {
        int transactionListSize;
		synchronized( mLock ) {
            transactionListSize = _mTransactionList.size();
        }
        return transactionListSize;
	}

	/**
	 * An out-of-range index gives null instead of throwing.
	 */
	public String getTransactionListAtIndex_TransactionId( int index ) {
        String orderId;
		try {
			synchronized( mLock ) {
				Purchase purchase = _mTransactionList.get(index);
				orderId = purchase.getOrderId();
            }
            return orderId;
		}
		catch( java.lang.IndexOutOfBoundsException e ) {
			return null;
		}
	}

    /**
     * Two-element result: signature at 0, original JSON at 1; null for an out-of-range index.
     */
    public String[] getTransactionListAtIndex_Orders( int index ) {
        String[] orders;
		try {
			synchronized( mLock ) {
				Purchase purchase = _mTransactionList.get(index);
                orders = new String[]{purchase.getSignature(), purchase.getOriginalJson()};
            }
            return orders;
		}
		catch( java.lang.IndexOutOfBoundsException e ) {
			return null;
		}
	}

	/**
	 * Matches the first purchase whose order id contains transactionId, so "12" also matches
	 * "A.123". It sets the gate, starts the asynchronous consume and removes the entry, all while
	 * holding mLock. Returns false when busy, when nothing matches, or on any exception, which
	 * also clears the gate.
	 */
	public boolean finishTransaction( String transactionId ) {
		try {
			synchronized( mLock ) {
				if( !_mIsProcessing ) {
                    int len = _mTransactionList.size();
                    for(int i=0; i < len; i++) {
                        Purchase purchase = _mTransactionList.get(i);
                        if( purchase.getOrderId().contains(transactionId) ) {
                            _mIsProcessing = true;
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                            _mTransactionList.remove(i);
                            return true;
                        }
                    }
                }
			}
        } catch( Exception e ) {
            LogMng.logDebug( "Exception:" + e.getMessage() );
            synchronized( mLock ) {
                _mIsProcessing = false;
            }
        }
		
        return false;
	}

    public boolean isProcessing() {
        boolean isProcessing;
        synchronized (mLock) {
            isProcessing = _mIsProcessing;
        }
        return isProcessing;
    }
    
    public boolean isPaymenting() {
    	boolean isPaymenting;
    	synchronized( mLock)  {
    		isPaymenting = _mIsPaymenting;
    	}
    	return isPaymenting;
    }

    public boolean isLastError() {
        boolean isLastError;
        synchronized (mLock) {
            isLastError = _mIsLastError;
        }
        return isLastError;
    }
	
	public boolean isLastCancel() {
		boolean isLastCancel;
		synchronized( mLock ) {
            isLastCancel = _mIsLastCancel;
        }
        return isLastCancel;
    }

    public boolean isTestMode() {
        boolean isTestMode;
        synchronized (mLock) {
            isTestMode = _mTestMode;
        }
        return isTestMode;
    }

    public void setTestMode(boolean val) {
        synchronized( mLock ) {
            _mTestMode = val;
        }
    }

    /**
     * Writes two lowercase hex digits per byte, padding values under 16 with a zero; {0x0A, 0xFF}
     * gives "0aff".
     */
    String bytesToHexString( byte[] fromByte ) {
        StringBuilder hexStrBuilder = new StringBuilder();
        for( int i = 0; i < fromByte.length; i++) {
            if ((fromByte[i] & 0xff) < 16){
                hexStrBuilder.append("0");
            }
            hexStrBuilder.append(Integer.toHexString(fromByte[i] & 0xff));
        }
        return  hexStrBuilder.toString();
    }

	/**
	 * Needs finished setup and a free gate, and resets the error and cancel state for the new
	 * attempt. In test mode, completion comes through the product-details listener; otherwise it
	 * comes through the purchase listener once the activity result is forwarded. True means the
	 * request started; an exception while starting clears the gate and gives false.
	 */
	public boolean requestProductData( String productId, int requestCode, String payload ) {
		if( mHelper == null ) {
			return false;
		}
		
		if( !mHelper.isSetupDone() ) {
			return false;
		}

        boolean isTestMode;
        synchronized( mLock ) {
            if( _mIsProcessing ) {
                return false;
            }
            _mIsProcessing = true;
            _mIsPaymenting = false;
            _mIsLastError = false;
            _mIsLastCancel = false;
            _mLastInvalidProductList.clear();
            _mLastErrorTransactionList.clear();
            // Read once under the lock so the whole branch below uses one value.
            isTestMode = _mTestMode;
        }
        try
        {
            if( isTestMode )
            {
                synchronized( mLock ) {
                    _mLastProductMap.clear();
                }

                ArrayList<String> moreItemSkus = new ArrayList<String>();
                moreItemSkus.add(productId);
                mHelper.queryProductDetailsAsync(moreItemSkus, mProductDetailsFinishedListener);
            }
            else
            {
                synchronized( mLock ) {
                    _mIsPaymenting = true;
                }
                // Completion is asynchronous; _mIsPaymenting and _mIsProcessing stay true until
                // the purchase listener runs.
                mHelper.launchPurchaseFlow(mActivity, productId, requestCode, mPurchaseFinishedListener, payload);
            }
        }
        catch( Exception e )
        {

            LogMng.logDebug( "Exception:" + e.getMessage() );
            synchronized( mLock ) {
                _mIsProcessing = false;
            }
            return false;
        }
        return true;
	}
	
	/**
	 * Begins a new SKU batch for fixRequestProductDetails.
	 */
	public void startRequestProductDetails() {
		_mRequestProductDetailsSet.clear();
	}
	
	public void addRequestProductDetails( String productId ) {
		_mRequestProductDetailsSet.add( productId );
	}
	
	/**
	 * Sends every collected SKU in one query; an empty set still sends an empty list. The
	 * product-details listener sets _mIsFinished and clears the gate. Unlike requestProductData,
	 * this leaves the cancel flag and error lists as they are.
	 */
	public boolean fixRequestProductDetails() {
		if( mHelper == null ) {
			return false;
		}
		
		if( !mHelper.isSetupDone() ) {
			return false;
		}
		
		synchronized( mLock ) {
			if( _mIsProcessing ) {
				return false;
			}
			_mIsProcessing = true;
			_mIsLastError = false;
		}
		
		try {
			synchronized( mLock ) {
				_mLastProductMap.clear();
			}
			
			// Copies the set into a list because queryProductDetailsAsync takes an ArrayList.
			ArrayList<String> moreItemSkus = new ArrayList<String>();
			Iterator<String> ite = _mRequestProductDetailsSet.iterator();
			while(ite.hasNext()) {
				moreItemSkus.add( ite.next() );
			}
			mHelper.queryProductDetailsAsync( moreItemSkus, mProductDetailsFinishedListener );
		}
		catch( Exception e ) {
			LogMng.logDebug( "Exception:" + e.getMessage() );
			synchronized( mLock ) {
				_mIsProcessing = false;
			}
			return false;
		}
		return true;
	}

	public int getLastInvalidProductListSize() {
        int lastInvalidProductList;
		synchronized( mLock ) {
            lastInvalidProductList = _mLastInvalidProductList.size();
        }
        return lastInvalidProductList;
	}

	public String getLastInvalidProductListAtIndex( int index ) {
        String invalidProduct;
		try {
			synchronized( mLock ) {
				invalidProduct = _mLastInvalidProductList.get(index);
            }
            return invalidProduct;
		}
		catch( java.lang.IndexOutOfBoundsException e ) {
			return null;
		}
	}

	public int getLastErrorTransactionListSize() {
        int lastErrorTransactionList;
		synchronized( mLock ) {
            lastErrorTransactionList = _mLastErrorTransactionList.size();
        }
        return lastErrorTransactionList;
	}

	/**
	 * Gives the errored purchase's order id, or null for an out-of-range index.
	 */
	public String getLastErrorTransactionListAtIndex( int index ) {
        String orderId;
		try {
			synchronized( mLock ) {
				Purchase purchase = _mLastErrorTransactionList.get(index);
				orderId = purchase.getOrderId();
            }
            return orderId;
		}
		catch( java.lang.IndexOutOfBoundsException e ) {
			return null;
		}
	}

	/**
	 * The helper passes a matching purchase result on to mPurchaseFinishedListener. Any exception,
	 * including when no helper exists, gives false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handleActivityResult;
		LogMng.logDebug( "onActivityResult("+requestCode+","+resultCode+","+ data);
		try {
			handleActivityResult = mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		catch( Exception e ) {
			LogMng.logDebug( "Exception:" + e.getMessage() );
            handleActivityResult = false;
        }
        return handleActivityResult;
    }
    
    public int getLastProductPrice( String productId ) {
    	// Returns -1 when no product details were received for the product
    	int price = -1;
    	// Reads the map from the last details query, so the price reflects only SKUs that query
    	// returned, via getPriceInt.
    	if(_mLastProductMap.containsKey(productId)) {
    		SkuDetails skuDetails = _mLastProductMap.get(productId);
    		if(skuDetails != null) {
    			price = skuDetails.getPriceInt();
    		}
    	}
    	return price;
    }
}
