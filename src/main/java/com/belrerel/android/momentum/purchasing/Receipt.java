/*
 * Turns a purchase receipt from one of three marketplaces into one immutable object. Each
 * constructor sets the marketplace, fills the fields that store supplies, and sets every other
 * field to null, with samsungIsTest set to false. toString reverses this for the receipt's own
 * marketplace: Google gets its signed JSON plus signature, Amazon gets its token plus user id, and
 * Samsung gets its fields as Base64-encoded JSON.
 */
package com.belrerel.android.momentum.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {
  public final Marketplace marketplace;
  
  public final String googleOriginalJson;
  public final String googleSignature;
  public final String googlePackageName;
  public final String googleOrderId;
  public final Date googlePurchaseTime;
  public final State googlePurchaseState;
  public final String googlePayload;
  
  public final String purchaseToken;

  public final String userId;
  public final String productId;
  public final Date subscriptionStartDate;
  public final Date subscriptionEndDate;
  public final Product.Type type;
  
  public final String samsungDeviceId;
  public final String samsungPublisherId;
  public final String samsungProductId;
  public final boolean samsungIsTest;
  
  
  /**
   * Parses Google's purchase JSON. The opt getters return defaults for absent keys instead of
   * throwing, so only malformed JSON raises JSONException. An absent purchaseState reads as 0,
   * which is PURCHASED. An unlisted state value makes fromInt throw IllegalArgumentException.
   * Google receipts are always typed SINGLE and never carry subscription dates.
   */
  public Receipt(String originalJson, String signature) throws JSONException {
    this.marketplace = Marketplace.GOOGLE;

    this.googleOriginalJson = originalJson;
    this.googleSignature= signature;
    
    JSONObject googleReceipt = new JSONObject(googleOriginalJson);
    this.productId = googleReceipt.optString("productId");    
    this.purchaseToken = googleReceipt.optString("purchaseToken");
    this.googleOrderId = googleReceipt.optString("orderId");
    this.googlePackageName = googleReceipt.optString("packageName");
    // purchaseTime is epoch milliseconds. If the key is absent, optLong yields 0 and the date
    // becomes the epoch itself.
    this.googlePurchaseTime = new Date(googleReceipt.optLong("purchaseTime"));
    this.googlePurchaseState = State.fromInt(googleReceipt.optInt("purchaseState"));
    this.googlePayload = googleReceipt.optString("developerPayload");
    
    this.userId = null;
    this.type = Product.Type.SINGLE;
    this.subscriptionStartDate = null;
    this.subscriptionEndDate = null;
    
    this.samsungDeviceId = null;
    this.samsungPublisherId = null;
    this.samsungProductId = null;
    this.samsungIsTest = false;
  }
  
  /**
   * The Amazon receipt carries no user id, so the caller passes it in. toString later writes it
   * out together with the purchase token.
   */
  public Receipt(com.amazon.inapp.purchasing.Receipt amazonReceipt, String userId) throws IllegalArgumentException {
    if (amazonReceipt == null) {
      throw new IllegalArgumentException("receipt should not be null");
    }

    this.marketplace = Marketplace.AMAZON;

    this.userId = userId;

    this.purchaseToken = amazonReceipt.getPurchaseToken();
    this.productId = amazonReceipt.getSku();
    // Only subscriptions take start and end dates from the subscription period. Every other item
    // type becomes SINGLE with null dates.
    if (amazonReceipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
      this.type = Product.Type.SUBSCRIPTION;
      this.subscriptionStartDate = amazonReceipt.getSubscriptionPeriod().getStartDate();
      this.subscriptionEndDate = amazonReceipt.getSubscriptionPeriod().getEndDate();
    }
    else {
      this.type = Product.Type.SINGLE;
      this.subscriptionStartDate = null;
      this.subscriptionEndDate = null;
    }
    
    this.googleOrderId = null;
    this.googleSignature = null;
    this.googlePackageName = null;
    this.googlePurchaseTime = null;
    this.googlePurchaseState = null;
    this.googlePayload = null;
    this.googleOriginalJson = null;

    this.samsungDeviceId = null;
    this.samsungPublisherId = null;
    this.samsungProductId = null;
    this.samsungIsTest = false;
  }
  
  /**
   * Reads a Samsung purchase Bundle. Absent string keys come back as null, and an absent isTest
   * comes back as false. Subscription dates stay null even for subscriptions.
   */
  public Receipt(Bundle samsungReceipt) {
    if (samsungReceipt == null) {
      throw new IllegalArgumentException("receipt should not be null");
    }

    this.marketplace = Marketplace.SAMSUNG;
    this.productId = samsungReceipt.getString("adobeProductId");
    this.purchaseToken = samsungReceipt.getString("purchaseId");
    this.userId = samsungReceipt.getString("userId");
    
    this.samsungDeviceId = samsungReceipt.getString("deviceId");
    this.samsungIsTest = samsungReceipt.getBoolean("isTest");
    this.samsungPublisherId = samsungReceipt.getString("publisherId");
    this.samsungProductId = samsungReceipt.getString("samsungProductId");
    
    // An orderType of 4 marks a subscription. Any other value, including 0 when the key is absent,
    // maps to SINGLE. toString writes SINGLE back as 1, so a value such as 2 read here comes out
    // as 1.
    switch (samsungReceipt.getInt("orderType")) {
      case 4:
        this.type = Product.Type.SUBSCRIPTION;
        break;
      default:
        this.type = Product.Type.SINGLE;
    }
    this.subscriptionStartDate = null;
    this.subscriptionEndDate = null;
    
    this.googleOrderId = null;
    this.googleSignature = null;
    this.googlePackageName = null;
    this.googlePurchaseTime = null;
    this.googlePurchaseState = null;
    this.googlePayload = null;
    this.googleOriginalJson = null;
  }
  
  /**
   * Builds a different JSON object for each marketplace. A JSON or encoding error is logged and
   * falls through to the empty string at the end. The same empty string is returned for any
   * marketplace not handled here.
   */
  @Override
  public String toString() {
    JSONObject object = new JSONObject();

    try {
      
      if (this.marketplace == Marketplace.GOOGLE){
        object.put("signedData", this.googleOriginalJson);
        object.put("signature", this.googleSignature);
        
        return object.toString();
      }
      else if (this.marketplace == Marketplace.AMAZON) {
        object.put("purchaseToken", this.purchaseToken);
        object.put("userId", this.userId);
        
        return object.toString();
      }
      else  if (this.marketplace == Marketplace.SAMSUNG) {
        object.put("adobeProductId", this.productId);
        object.put("purchaseId", this.purchaseToken);
        object.put("userId", this.userId);
        object.put("orderType", this.type == Product.Type.SUBSCRIPTION ? 4 : 1);
        object.put("deviceId", this.samsungDeviceId);
        object.put("publisherId", this.samsungPublisherId);
        object.put("samsungProductId", this.samsungProductId);
        object.put("isTest", this.samsungIsTest);
        
        // The Samsung JSON is encoded as UTF-8 bytes and then as Base64 with DEFAULT flags, which
        // break longer output into lines.
        return Base64.encodeToString(object.toString().getBytes("UTF-8"), Base64.DEFAULT);
      }
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
    } catch (UnsupportedEncodingException e) {
      DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
    }

    return "";
  }
  
  /**
   * Google purchase states with their numeric codes. fromInt scans values() for the matching code,
   * so 2 gives REFUNDED, and it throws for any code not listed.
   */
  public enum State{
    PURCHASED(0),
    CANCELLED(1),
    REFUNDED(2);

    private final int _state;
    
    State(final int state) {
      _state = state;
    } 
    
    public int toInt() { 
      return _state; 
    }
    
    public static State fromInt(final int state) {
      for (State s : values()){
        if (s.toInt() == state){
          return s;
        }
      }
      
      throw new IllegalArgumentException("Unknown purchase state");
    }
    
  }
}
