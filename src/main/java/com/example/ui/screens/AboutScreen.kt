/*
 * Renders a static "about" page in Jetpack Compose: a top bar with a back arrow, then a vertically
 * scrolling column holding one card with the app logo, name, version badge, description, developer
 * credit buttons, legal links and an independence notice. The screen starts no actions of its own:
 * every tap, including system back, is passed to a caller-supplied lambda, so navigation and link
 * opening belong to the caller. The only state it keeps is the remembered scroll position. Test
 * tags on the interactive and section elements give UI tests stable handles.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.BuildConfig
import com.example.R
import com.example.ui.theme.cairoFontFamily
import com.example.ui.theme.darkCardBorder
import com.example.ui.theme.darkObsidianBackground
import com.example.ui.theme.darkSlateSurface
import com.example.ui.theme.darkSlateSurfaceVariant
import com.example.ui.theme.tealAccentBright
import com.example.ui.theme.tealDarkContainer
import com.example.ui.theme.textPrimaryLight
import com.example.ui.theme.textSecondaryMuted

/**
 * Only onNavigateBack is required. The other four callbacks default to empty lambdas, so their
 * buttons and rows still show a ripple and take focus but do nothing unless the caller supplies a
 * handler. The modifier is applied to the outermost Column, ahead of the fixed sizing and inset
 * padding, so the caller's modifiers run first in the chain.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(
    onNavigateBack: () -> Unit,
    onWhatsAppClick: () -> Unit = {},
    onDeveloperWebsiteClick: () -> Unit = {},
    onPrivacyPolicyClick: () -> Unit = {},
    onTermsOfServiceClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // System back behaves like the top bar's back button
    BackHandler(onBack = onNavigateBack)

    // The status bar and navigation bar insets are taken once here for the whole screen.
    // Everything inside, including the top bar, therefore sits in the safe area, and the
    // background colour still reaches the screen edges because it comes before the padding in the
    // chain.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkObsidianBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // windowInsets is set to zero because the parent Column has already padded for the status
        // bar. With the bar's default insets the status bar height would be added a second time
        // above the back arrow. The title slot is empty, so the bar only holds the back button and
        // the background colour.
        CenterAlignedTopAppBar(
            title = { },
            navigationIcon = {
                IconButton(
                    onClick = onNavigateBack,
                    modifier = Modifier.testTag("about_back_button")
                ) {
                    // The AutoMirrored icon flips in right-to-left layouts, so the arrow points
                    // toward the leading edge in either direction. Its content description comes
                    // from a string resource, so screen readers announce a localized label.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.cd_navigate_back),
                        tint = tealAccentBright
                    )
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = darkObsidianBackground
            )
        )

        // weight(1f) gives this Column the height left below the top bar. That bounded height is
        // what lets verticalScroll scroll rather than grow. widthIn(max = 560.dp) followed by
        // fillMaxWidth() caps the width on wide screens, and the parent's CenterHorizontally centers
        // the capped column. clipToBounds() keeps scrolled content from drawing outside this area.
        // The padding sits after verticalScroll, so it belongs to the scrolled content and the
        // 24dp bottom gap appears only at the end of the scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clipToBounds()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // This single card wraps every section of the page. Its fillMaxWidth is measured
            // against the scrolling column's width, which is capped at 560dp and reduced by the
            // 16dp side padding. On a 400dp-wide phone, for example, the card is 368dp wide.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("about_info_card"),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
                border = BorderStroke(1.dp, darkCardBorder)
            ) {
                // The 20dp padding sits inside the card's border, and spacedBy(12.dp) puts a 12dp
                // gap between each pair of stacked sections. CenterHorizontally centres the
                // narrower children, such as the logo box and the version badge. Full-width
                // children are unaffected.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The order of the chain matters. Size fixes the box at 96dp, clip and
                    // background fill the rounded square, and the border is drawn on the same 24dp
                    // corner shape so that it follows the clipped outline. Padding comes last, so
                    // it shrinks only the content area, leaving a 64dp square (96 − 2 × 16) for
                    // the logo.
                    Box(
                        modifier = Modifier
                            .size(96.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .background(darkSlateSurfaceVariant)
                            .border(1.dp, darkCardBorder, RoundedCornerShape(24.dp))
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // fillMaxSize fills the 64dp inner area of the box, and ContentScale.Fit
                        // scales the drawable to fit within that square without cropping. A
                        // non-square logo therefore keeps its aspect ratio and leaves empty bands
                        // on two sides.
                        Image(
                            painter = painterResource(R.drawable.ic_app_logo),
                            contentDescription = stringResource(R.string.cd_hero_illustration),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    }

                    // The style copies the theme's headlineMedium and overrides only the weight,
                    // so size and line height still follow the theme. The explicit fontFamily and
                    // color parameters take precedence over the corresponding fields of the style.
                    Text(
                        text = stringResource(R.string.app_name),
                        color = textPrimaryLight,
                        fontFamily = cairoFontFamily,
                        style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold)
                    )

                    // RoundedCornerShape(50) means 50 percent corners. Each corner's radius is
                    // half the shorter side, which gives a pill shape whatever the text width. The
                    // Surface wraps its content, so the badge is only as wide as the padded text.
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = tealDarkContainer,
                        border = BorderStroke(1.dp, darkCardBorder)
                    ) {
                        // The version text is the about_version_format resource with
                        // BuildConfig.VERSION_NAME passed as its format argument. The version
                        // therefore comes from the build configuration at compile time and is
                        // never read at runtime. The 14dp and 7dp padding sets the inner space
                        // between the text and the pill edge.
                        Text(
                            text = stringResource(R.string.about_version_format, BuildConfig.VERSION_NAME),
                            color = tealAccentBright,
                            fontFamily = cairoFontFamily,
                            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp)
                        )
                    }

                    // TextAlign.Center centres each wrapped line of the description. Without it,
                    // lines of a multi-line paragraph would start at the leading edge even though
                    // the column centres the Text block itself.
                    Text(
                        text = stringResource(R.string.about_description),
                        color = textSecondaryMuted,
                        fontFamily = cairoFontFamily,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // The divider separates the app's own details above from the credit, legal and
                    // notice sections below. It spans the full inner width of the card.
                    HorizontalDivider(color = darkCardBorder)

                    // The developer credit block is a nested Surface with a smaller 18dp corner
                    // radius than the outer card's 20dp. The legal and notice blocks below reuse
                    // the same shape, colour and border.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("about_developer_credit_card"),
                        shape = RoundedCornerShape(18.dp),
                        color = darkSlateSurfaceVariant,
                        border = BorderStroke(1.dp, darkCardBorder)
                    ) {
                        // This Column has its own padding and a 10dp gap, so the title and the two
                        // buttons are spaced more tightly than the outer card's 12dp sections.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The test tag sits on the Text itself rather than on the Surface.
                            // Tests can therefore check the credit wording separately from the
                            // container tagged above.
                            Text(
                                text = stringResource(R.string.developer_credit_title),
                                modifier = Modifier.testTag("about_developer_credit_text"),
                                color = textPrimaryLight,
                                fontFamily = cairoFontFamily,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                            )

                            // heightIn(min = 52.dp) already exceeds the 48dp minimum touch size
                            // that minimumInteractiveComponentSize enforces. The second modifier
                            // matters only if the height constraint is changed later. Both buttons
                            // share one shape, colour set and border, so editing one without the
                            // other makes them look different.
                            OutlinedButton(
                                onClick = onWhatsAppClick,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 52.dp)
                                    .minimumInteractiveComponentSize()
                                    .testTag("about_whatsapp_channel_button"),
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = tealDarkContainer,
                                    contentColor = tealAccentBright
                                ),
                                border = BorderStroke(1.dp, darkCardBorder)
                            ) {
                                // Only the font family is set here. The text colour comes from the
                                // button's contentColor, so it matches the teal accent without an
                                // explicit color.
                                Text(
                                    text = stringResource(R.string.developer_whatsapp_channel_button),
                                    fontFamily = cairoFontFamily
                                )
                            }

                            // This button repeats the styling of the channel button above and
                            // differs only in its callback, test tag and label.
                            OutlinedButton(
                                onClick = onDeveloperWebsiteClick,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 52.dp)
                                    .minimumInteractiveComponentSize()
                                    .testTag("about_developer_website_button"),
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = tealDarkContainer,
                                    contentColor = tealAccentBright
                                ),
                                border = BorderStroke(1.dp, darkCardBorder)
                            ) {
                                // As with the label above, the colour is inherited from the
                                // button's content colour.
                                Text(
                                    text = stringResource(R.string.developer_website_button),
                                    fontFamily = cairoFontFamily
                                )
                            }
                        }
                    }

                    // ── Legal Links ──────────────────────────────────────────
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("about_legal_card"),
                        shape = RoundedCornerShape(18.dp),
                        color = darkSlateSurfaceVariant,
                        border = BorderStroke(1.dp, darkCardBorder)
                    ) {
                        // This Column has no padding, so the divider between the two rows runs
                        // edge to edge inside the Surface. Each row supplies its own inner padding
                        // instead.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // clickable comes before padding, so the ripple and the touch area
                            // cover the whole padded row, not just the text. heightIn(min = 52.dp)
                            // keeps the row tappable even with a short label. SpaceBetween pushes
                            // the text to the leading edge and the icon to the trailing edge.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 52.dp)
                                    .clickable(onClick = onPrivacyPolicyClick)
                                    .padding(horizontal = 16.dp, vertical = 14.dp)
                                    .testTag("about_privacy_policy_row"),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // The row style is the theme's bodyLarge at SemiBold weight. The
                                // terms row below uses the identical style so the two entries
                                // match.
                                Text(
                                    text = stringResource(R.string.privacy_policy_title),
                                    color = textPrimaryLight,
                                    fontFamily = cairoFontFamily,
                                    style = MaterialTheme.typography.bodyLarge.copy(
                                        fontWeight = FontWeight.SemiBold
                                    )
                                )
                                // The external-link icon is drawn at 18dp, smaller than the
                                // default icon size. Its content description reuses the title
                                // string, so a screen reader has a label for the icon as well.
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                                    contentDescription = stringResource(R.string.privacy_policy_title),
                                    modifier = Modifier.size(18.dp),
                                    tint = tealAccentBright
                                )
                            }
                            // The divider sits directly between the two clickable rows. Because
                            // neither row's modifier chain reaches it, tapping the divider
                            // triggers neither callback.
                            HorizontalDivider(color = darkCardBorder)
                            // This row is built the same way as the privacy row: full-width
                            // ripple, 52dp minimum height, and text and icon at opposite ends. It
                            // differs only in its callback, test tag and string.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 52.dp)
                                    .clickable(onClick = onTermsOfServiceClick)
                                    .padding(horizontal = 16.dp, vertical = 14.dp)
                                    .testTag("about_terms_of_service_row"),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // The style matches the privacy row's label.
                                Text(
                                    text = stringResource(R.string.terms_of_service_title),
                                    color = textPrimaryLight,
                                    fontFamily = cairoFontFamily,
                                    style = MaterialTheme.typography.bodyLarge.copy(
                                        fontWeight = FontWeight.SemiBold
                                    )
                                )
                                // This icon follows the same pattern as in the privacy row, with
                                // the terms title reused as its content description.
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                                    contentDescription = stringResource(R.string.terms_of_service_title),
                                    modifier = Modifier.size(18.dp),
                                    tint = tealAccentBright
                                )
                            }
                        }
                    }

                    // ── Independent App Notice ───────────────────────────────
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("about_independent_notice"),
                        shape = RoundedCornerShape(18.dp),
                        color = darkSlateSurfaceVariant,
                        border = BorderStroke(1.dp, darkCardBorder)
                    ) {
                        // This is the last item in the card. Because the scrolling column's 24dp
                        // bottom padding comes after it, the notice is followed by a gap only once
                        // the user has scrolled to the end. bodySmall and the muted colour make it
                        // the least prominent text on the page.
                        Text(
                            text = stringResource(R.string.independent_app_notice),
                            color = textSecondaryMuted,
                            fontFamily = cairoFontFamily,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                        )
                    }
                }
            }
        }
    }
}
