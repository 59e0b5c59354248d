package com.tencent.codev_icreate.share
