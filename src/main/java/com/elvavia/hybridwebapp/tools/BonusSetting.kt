package com.elvavia.hybridwebapp.tools

/** fullGoTo keeps every bonus and a tap jumps to it; delta keeps only the bonuses of what is shown. */
enum class BonusListBehaviour { fullGoTo, delta }

enum class DisplayMode { undefine, readerPage, readerArticle }

data class BonusSetting(val displayBonusInPage: BonusListBehaviour, val displayBonusInArticle: BonusListBehaviour)
