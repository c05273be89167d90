/*
 * Draws a stateless sign-in screen in which the caller owns the loading flag and every action, and
 * the screen only reports taps through the callbacks it is given. A fixed gradient backdrop holds
 * a scrollable column that centres one width-capped card. In the card, from top to bottom, are a
 * pill badge, a framed logo, the title and tagline, the sign-in button, a legal paragraph with two
 * tappable spans, a footer line, a support panel with two link buttons, and a notice. The only
 * local state is the sign-in label's font size, which shrinks as layout reports overflow, and a
 * memoised annotated string built from three string resources.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.darkCardBorder
import com.example.ui.theme.darkObsidianBackground
import com.example.ui.theme.darkSlateSurface
import com.example.ui.theme.darkSlateSurfaceVariant
import com.example.ui.theme.tealAccentBright
import com.example.ui.theme.tealDarkContainer
import com.example.ui.theme.tealPrimary
import com.example.ui.theme.textPrimaryLight
import com.example.ui.theme.textSecondaryMuted

/**
 * Only onLoginClick is required; the other four callbacks default to empty lambdas, so a caller
 * that omits one gets a link or button that responds to taps but has no effect. While isLoading is
 * true, the sign-in button is disabled and shows a spinner in place of its label. The modifier
 * argument is applied only to the outermost Box.
 */
@Composable
fun LoginScreen(
    isLoading: Boolean = false,
    onLoginClick: () -> Unit,
    onWhatsAppClick: () -> Unit = {},
    onWebsiteClick: () -> Unit = {},
    onTermsClick: () -> Unit = {},
    onPrivacyClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Three colour stops with the obsidian colour at both ends put the lighter slate band in the
    // vertical middle. The brush is rebuilt on every recomposition of this function.
    val bgGradient = Brush.verticalGradient(
        colors = listOf(darkObsidianBackground, darkSlateSurface, darkObsidianBackground)
    )

    // The caller's modifier comes first, so fillMaxSize and the gradient are applied after
    // anything the caller passed. The gradient sits on this non-scrolling Box, so it stays fixed
    // while the column above it scrolls.
    Box(modifier = modifier.fillMaxSize().background(brush = bgGradient)) {
        // The padding follows verticalScroll, so the 24dp side and 28dp top and bottom margins are
        // part of the scrolled content and move with it, not staying fixed at the viewport edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The card is capped at 460dp and then takes the full width within it. Because the outer
            // column centers horizontally, wide screens get a centered card with side space.
            // Reversing the two modifiers would let fillMaxWidth override the cap.
            Card(
                modifier = Modifier
                    .widthIn(max = 460.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
                border = BorderStroke(1.dp, darkCardBorder)
            ) {
                // The 28dp padding insets all card content from the rounded border. Vertical
                // spacing comes only from the explicit Spacers between children, because
                // Arrangement.Top adds no gaps of its own.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // An integer passed to RoundedCornerShape is a percentage, so 50 makes every
                    // corner half the badge's height, which gives a full pill whatever the text
                    // height is.
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = tealDarkContainer,
                        border = BorderStroke(1.dp, darkCardBorder)
                    ) {
                        Text(
                            text = stringResource(R.string.login_badge_security),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = textSecondaryMuted
                        )
                    }

                    Spacer(modifier = Modifier.height(24.dp))

                    // Clipping before the background keeps the fill inside the 28dp rounded
                    // corners. The border uses the same 28dp shape so its outline matches the
                    // clip. The padding comes last, so the logo is inset inside the border: 136dp
                    // minus 20dp on each side leaves a 96dp square for the image.
                    Box(
                        modifier = Modifier
                            .size(136.dp)
                            .clip(RoundedCornerShape(28.dp))
                            .background(darkSlateSurfaceVariant)
                            .border(1.dp, darkCardBorder, RoundedCornerShape(28.dp))
                            .padding(20.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // fillMaxSize fills the 96dp padded area. ContentScale.Fit keeps the
                        // drawable's aspect ratio, so a logo that is not square leaves empty bands
                        // on two sides rather than being cropped.
                        Image(
                            painter = painterResource(R.drawable.ic_app_logo),
                            contentDescription = stringResource(R.string.cd_hero_illustration),
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag("login_hero_logo"),
                            contentScale = ContentScale.Fit
                        )
                    }

                    Spacer(modifier = Modifier.height(22.dp))

                    // The test tag lets UI tests find the title without depending on the localised
                    // app name.
                    Text(
                        text = stringResource(R.string.app_name),
                        style = MaterialTheme.typography.headlineLarge,
                        color = textPrimaryLight,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.testTag("login_app_title")
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    Text(
                        text = stringResource(R.string.login_tagline),
                        style = MaterialTheme.typography.bodyLarge,
                        color = textSecondaryMuted,
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(28.dp))

                    // The size starts at 15sp and only ever decreases. It is remembered outside
                    // the Button, so it survives when isLoading swaps the label out and back: the
                    // label returns at whatever size it had shrunk to. It is plain remember, not
                    // saveable, so a configuration change that recreates the composition restarts
                    // at 15sp.
                    var fontSize by remember { mutableStateOf(15f) }
                    // Disabling the button while isLoading is true blocks repeat taps during a
                    // sign-in in progress. The 58dp minimum height already exceeds the minimum
                    // interactive size, so that modifier only adds a constraint on width here.
                    Button(
                        onClick = onLoginClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 58.dp)
                            .minimumInteractiveComponentSize()
                            .testTag("google_login_button"),
                        enabled = !isLoading,
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = tealPrimary,
                            contentColor = textPrimaryLight
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp)
                    ) {
                        // The loading content uses a fixed 14sp label and is never shrunk, because
                        // onTextLayout is attached only to the idle label.
                        if (isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier
                                    .size(20.dp)
                                    .testTag("login_progress_indicator"),
                                strokeWidth = 2.5.dp,
                                color = textPrimaryLight
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = stringResource(R.string.login_signing_in),
                                style = MaterialTheme.typography.titleMedium.copy(
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                                maxLines = 1
                            )
                        } else {
                            // A 24dp circle of translucent obsidian sits behind a 14dp lock icon.
                            // The icon has a null content description, so accessibility services
                            // announce only the label text that follows.
                            Box(
                                modifier = Modifier
                                    .size(24.dp)
                                    .clip(CircleShape)
                                    .background(darkObsidianBackground.copy(alpha = 0.28f)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Lock,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = textPrimaryLight
                                )
                            }
                            Spacer(modifier = Modifier.width(8.dp))
                            // The style reads the fontSize state, so every change to that state
                            // triggers a recomposition and a new layout of this Text, which runs
                            // onTextLayout again.
                            Text(
                                text = stringResource(R.string.login_google_button),
                                style = MaterialTheme.typography.titleMedium.copy(
                                    fontSize = fontSize.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                                maxLines = 1,
                                onTextLayout = { result ->
                                    // Shrink the label step by step until it fits, down to 10sp
                                    // A long label wraps to a cut second line, which shows as
                                    // height overflow, so any visual overflow counts.
                                    if (result.hasVisualOverflow) {
                                        // Each layout that still overflows lowers the size by 1sp
                                        // and causes another layout, so a label that is too long
                                        // goes 15, 14, 13, 12, 11, 10: at most five extra passes.
                                        // At 10sp the guard stops further changes even if the text
                                        // still overflows, so the label stays clipped. Because the
                                        // steps are whole numbers starting from 15, coerceAtLeast
                                        // only matters if the starting size changes to a
                                        // fractional value.
                                        if (fontSize > 10f) {
                                            fontSize = (fontSize - 1f).coerceAtLeast(10f)
                                        }
                                    }
                                }
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // The three strings are resolved during composition so their values can serve
                    // as keys for the remember below.
                    val termsText = stringResource(R.string.login_terms_privacy_agreement)
                    val tosTitle = stringResource(R.string.terms_of_service_title)
                    val ppTitle = stringResource(R.string.privacy_policy_title)
                    // Keyed on all three strings, the annotated text is rebuilt only when one of
                    // them changes, for example after a locale change, and is reused on every
                    // other recomposition.
                    val annotatedTermsPrivacy = remember(termsText, tosTitle, ppTitle) {
                        buildAnnotatedString {
                            append(termsText)
                            // indexOf is case-sensitive and finds only the first occurrence. If a
                            // translation of the agreement does not contain the exact title text,
                            // the result is -1, and that span gets no style and no annotation, so
                            // a tap on it falls through to the default handler. Example: a title
                            // of length 16 found at index 31 styles the range 31 until 47, with
                            // the end exclusive.
                            val startIdxTos = termsText.indexOf(tosTitle)
                            if (startIdxTos >= 0) {
                                val endIdxTos = startIdxTos + tosTitle.length
                                addStyle(
                                    style = SpanStyle(
                                        color = tealAccentBright,
                                        fontWeight = FontWeight.SemiBold,
                                        textDecoration = TextDecoration.Underline
                                    ),
                                    start = startIdxTos,
                                    end = endIdxTos
                                )
                                // The tag must match the one queried in onClick below. The
                                // annotation value TERMS is what the click handler's when-branch
                                // compares against.
                                addStringAnnotation(
                                    tag = "LEGAL_LINK",
                                    annotation = "TERMS",
                                    start = startIdxTos,
                                    end = endIdxTos
                                )
                            }
                            // The privacy span is found and marked the same way, and it does not
                            // depend on whether the terms title was found.
                            val startIdxPp = termsText.indexOf(ppTitle)
                            if (startIdxPp >= 0) {
                                val endIdxPp = startIdxPp + ppTitle.length
                                addStyle(
                                    style = SpanStyle(
                                        color = tealAccentBright,
                                        fontWeight = FontWeight.SemiBold,
                                        textDecoration = TextDecoration.Underline
                                    ),
                                    start = startIdxPp,
                                    end = endIdxPp
                                )
                                addStringAnnotation(
                                    tag = "LEGAL_LINK",
                                    annotation = "PRIVACY",
                                    start = startIdxPp,
                                    end = endIdxPp
                                )
                            }
                        }
                    }

                    // The handler receives the character offset of the tap. Querying annotations
                    // from offset to offset returns those whose range covers that character. Only
                    // a tap inside the privacy span calls onPrivacyClick; an annotation with an
                    // unknown item, or no annotation at all, calls onTermsClick. So a tap anywhere
                    // in the paragraph invokes one of the two callbacks.
                    ClickableText(
                        text = annotatedTermsPrivacy,
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = textSecondaryMuted,
                            textAlign = TextAlign.Center
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .testTag("login_terms_privacy_text"),
                        onClick = { offset ->
                            annotatedTermsPrivacy.getStringAnnotations(
                                tag = "LEGAL_LINK",
                                start = offset,
                                end = offset
                            ).firstOrNull()?.let { annotation ->
                                when (annotation.item) {
                                    "TERMS" -> onTermsClick()
                                    "PRIVACY" -> onPrivacyClick()
                                    else -> onTermsClick()
                                }
                            } ?: run {
                                // Clicks outside both links open the terms
                                onTermsClick()
                            }
                        }
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    // The footer is a plain Text with no click handling, shown in the same muted
                    // small style as the legal paragraph.
                    Text(
                        text = stringResource(R.string.login_footer_note),
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondaryMuted,
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(14.dp))

                    // Developer Credit & Support Channels Panel
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("login_developer_credit_card"),
                        shape = RoundedCornerShape(16.dp),
                        color = darkSlateSurfaceVariant.copy(alpha = 0.75f),
                        border = BorderStroke(1.dp, darkCardBorder)
                    ) {
                        // spacedBy(10dp) places equal gaps between the title and the two buttons,
                        // in place of the explicit Spacers used in the outer column.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The test tag lets tests check this title separately from the panel's
                            // own tag.
                            Text(
                                text = stringResource(R.string.developer_credit_title),
                                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                                color = textPrimaryLight,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.testTag("login_developer_credit_text")
                            )

                            // WhatsApp Channel Action
                            OutlinedButton(
                                onClick = onWhatsAppClick,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 52.dp)
                                    .minimumInteractiveComponentSize()
                                    .testTag("login_whatsapp_channel_button"),
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = tealDarkContainer,
                                    contentColor = tealAccentBright
                                ),
                                border = BorderStroke(1.dp, darkCardBorder)
                            ) {
                                // This label is capped at one line but has no shrinking logic,
                                // unlike the sign-in label, so longer text in a translation is cut
                                // off at the button's width.
                                Text(
                                    text = stringResource(R.string.developer_whatsapp_channel_button),
                                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                                    maxLines = 1
                                )
                            }

                            // Developer Website Action
                            OutlinedButton(
                                onClick = onWebsiteClick,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 52.dp)
                                    .minimumInteractiveComponentSize()
                                    .testTag("login_developer_website_button"),
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = tealDarkContainer,
                                    contentColor = tealAccentBright
                                ),
                                border = BorderStroke(1.dp, darkCardBorder)
                            ) {
                                // The same single-line limit applies here. Both panel buttons
                                // share one shape, colour set and border, so changing the style of
                                // one without the other makes the pair inconsistent.
                                Text(
                                    text = stringResource(R.string.developer_website_button),
                                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                                    maxLines = 1
                                )
                            }
                        }
                    }

                    // This 12dp gap matches the one between the sign-in button and the legal
                    // paragraph.
                    Spacer(modifier = Modifier.height(12.dp))

                    // Independent development notice
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("login_independent_notice"),
                        shape = RoundedCornerShape(14.dp),
                        color = darkSlateSurfaceVariant.copy(alpha = 0.65f),
                        border = BorderStroke(1.dp, darkCardBorder)
                    ) {
                        // The notice column keeps the default start alignment, unlike the centered
                        // content above, so its text stays left-aligned.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // The notice has no maxLines limit, so it can wrap onto as many lines
                            // as the translated text needs, and the surrounding Surface grows to
                            // fit.
                            Text(
                                text = stringResource(R.string.independent_app_notice),
                                color = textSecondaryMuted,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }
    }
}
