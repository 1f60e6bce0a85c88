// Stand-in for the Fire TV Integration SDK (a device's shared library): a receiver type only.
package com.amazon.tv.developer.sdk.content.personalization;

public interface AmazonCustomerListReceiver {
}
