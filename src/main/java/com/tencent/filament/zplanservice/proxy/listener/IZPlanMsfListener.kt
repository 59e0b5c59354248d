package com.tencent.filament.zplanservice.proxy.listener

/** The answer to an IFilamentMsfProxy request. */
interface IZPlanMsfListener
