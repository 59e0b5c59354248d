// Stand-in for the QQ open SDK: hears how a share ended; this stand-in never calls it, as the
// share is only handed on.
package com.tencent.tauth;

public interface IUiListener {
}
