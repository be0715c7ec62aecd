package bf.lebinaire.wabackup

/**
 * Always two lowercase digits, zero-padded; negative bytes print unsigned, e.g. -1 gives "ff".
 */
object HexByte : (Byte) -> CharSequence { override fun invoke(b: Byte): CharSequence = "%02x".format(b) }
