// Stand-in for the Fire TV Integration SDK (a device's shared library): a profile id in a namespace.
package com.amazon.tv.developer.sdk.content.personalization.model;

public class AmazonProfileId extends NamespacedId {
    private AmazonProfileId(String id, String namespace) {
        super(id, namespace);
    }

    public static Builder<AmazonProfileId> builder() {
        return new Builder<>(AmazonProfileId::new);
    }
}
