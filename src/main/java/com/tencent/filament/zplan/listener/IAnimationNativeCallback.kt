package com.tencent.filament.zplan.listener

/** Handed to the native player with each animation the AI avatar plays. */
interface IAnimationNativeCallback
