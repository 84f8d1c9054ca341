/*
 * Composable pass-throughs that hand the greeting data and its callbacks to Greeting, and the
 * caster, providers and pick, use and forget callbacks to CastPicker.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable

@Composable
fun GreetingContent(
    part: PartOfDay,
    date: String,
    week: WeekStats?,
    onSurprise: () -> Unit,
    onNewShow: () -> Unit,
) {
    Greeting(part, date, week, onSurprise, onNewShow)
}

@Composable
fun CastPickerContent(
    caster: String,
    providers: List<CastProviderInfo>,
    onPick: (CastProviderInfo) -> Unit,
    onUse: (CastProviderInfo) -> Unit,
    onForget: () -> Unit,
) {
    CastPicker(caster, providers, onPick, onUse, onForget)
}
