package com.tencent.filament.zplanservice.feature.model

/** Whether an unzipped resource gets a verify list of its files (FilamentVerificationHelper). */
data class FilamentResourceCheckConfig(val enableGenerate: Boolean = true)
