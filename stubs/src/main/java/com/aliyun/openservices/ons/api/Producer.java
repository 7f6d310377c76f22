// Stand-in for the ONS client's Producer interface (Aliyun ONS SDK); only the type is used.
package com.aliyun.openservices.ons.api;

public interface Producer {
}
