/*
 * Converts Kotlin values to and from Apple's binary property list format (bplist00). Encoding
 * flattens the value tree depth-first into a list of object byte blocks, with children before
 * parents so every reference names an index that already exists. It then writes the header, the
 * objects, an offset table and a 32-byte trailer, and moves the root object to sit right after the
 * header. Decoding reads the trailer from the end of the buffer, checks it, loads the offset table
 * and follows references recursively from the top object. Bad input surfaces as
 * IllegalArgumentException, and parseRecovered retries parse after trimming trailing bytes.
 */
package io.github.lantevik.cardeck.airplay

import java.io.ByteArrayOutputStream

/**
 * 最小 **binary plist（bplist00）编解码器**。
 *
 * 编码支持：null / Boolean / Int / Long / Double / ByteArray / String / List / Map（键为 String），
 * 其余类型抛 [IllegalArgumentException]。
 *
 * 返回值类型：[ByteArray]（bplist 二进制）。
 */
object BinaryPlist {

    /**
     * Upper bound for both the trailer's object count and any decoded length field: 1 shl 20 =
     * 1,048,576. Corrupt counts are rejected before they can drive huge allocations or loops.
     */
    private const val MAX_OBJECTS = 1 shl 20

    /** 把 Kotlin 值（List/Map/String/数字/ByteArray/Boolean）编码成 binary plist 字节。 */
    fun encode(value: Any?): ByteArray {
        // 先数出对象总数（决定引用宽度），再递归把整棵树摊成对象列表（顺序 = 对象索引）
        val objects = mutableListOf<ByteArray>()
        // countObjects visits exactly the nodes encodeObject will append, with no sharing or
        // deduplication, so this equals the final objects.size. That fixes the reference width
        // before any container is encoded.
        val totalObjects = countObjects(value)
        // Because children are appended first, the root always ends up as the last object; for a
        // scalar root that is index 0.
        val rootIndex = encodeObject(value, objects, totalObjects)

        // 各对象在正文区的偏移：8（魔数）+ 累计对象长度
        val offsets = IntArray(objects.size)
        var cursor = 8
        for (i in objects.indices) {
            offsets[i] = cursor
            cursor += objects[i].size
        }
        // cursor now marks the end of the object area, which is larger than every offset, so its
        // width is enough for the table; for example, 12 gives 1 byte.
        val offsetIntSize = intBytes(cursor)
        // refsToBytes derives its width from the same total, so the references already inside
        // container objects agree with the width written to the trailer.
        val objectRefSize = intBytes(totalObjects)

        // 偏移表
        val offsetTableOffset = cursor
        val offsetTableSize = objects.size * offsetIntSize
        val out = ByteArrayOutputStream(cursor + offsetTableSize + 32)
        out.write("bplist00".toByteArray(Charsets.US_ASCII))
        for (o in objects) out.write(o)
        for (off in offsets) writeUint(out, off.toLong(), offsetIntSize)

        // trailer（32 字节）
        out.write(ByteArray(6)) // unused
        // Trailer layout is 6 zero bytes, the offset width, the reference width, then three 8-byte
        // big-endian fields. parse reads them back at size-26, size-25, size-24, size-16 and
        // size-8.
        out.write(offsetIntSize)
        out.write(objectRefSize)
        writeUint(out, objects.size.toLong(), 8) // numObjects
        writeUint(out, rootIndex.toLong(), 8) // topObject
        writeUint(out, offsetTableOffset.toLong(), 8) // offsetTableOffset

        // Example: encode(listOf("a")) places the string 0x51 'a' at offset 8 and the array 0xA1
        // 0x00 at offset 10, with root index 1. After makeRootFirst the array sits at 8 and the
        // string at 10, and the offsets become [10, 8]. The array's reference still names index 0.
        return makeRootFirst(out.toByteArray())
    }

    // 把根对象挪到正文首位（紧跟魔数），其前的对象整体后移，并改写偏移表；
    // 格式不符或无需移动时原样返回。
    private fun makeRootFirst(data: ByteArray): ByteArray {
        // 41 bytes is the smallest input this routine accepts: an 8-byte header, at least one
        // object byte and the 32-byte trailer.
        if (data.size < 41 || !data.copyOfRange(0, 8).contentEquals("bplist00".toByteArray(Charsets.US_ASCII))) {
            return data
        }

        val trailerStart = data.size - 32
        val offsetIntSize = data[trailerStart + 6].toUByte().toInt()
        // Only the widths that encode can emit are handled; anything else is returned untouched.
        if (offsetIntSize !in setOf(1, 2, 4, 8)) return data

        val objectCount = readUint(data, trailerStart + 8, 8).toInt()
        val rootIndex = readUint(data, trailerStart + 16, 8).toInt()
        val offsetTableOffset = readUint(data, trailerStart + 24, 8).toInt()
        // These are the same structural checks as parse, but any inconsistency returns the input
        // unchanged instead of throwing.
        if (rootIndex >= objectCount ||
            offsetTableOffset < 9 ||
            offsetTableOffset + objectCount.toLong() * offsetIntSize > trailerStart
        ) {
            return data
        }

        fun entryPosition(index: Int) = offsetTableOffset + index * offsetIntSize
        val rootOffset = readUint(data, entryPosition(rootIndex), offsetIntSize).toInt()
        // An offset of 8 means the root already follows the header, so nothing needs to move.
        if (rootOffset !in 8 until offsetTableOffset || rootOffset == 8) return data

        // The root's length is not stored, so its end is taken as the nearest object offset beyond
        // it. If no object follows, the end is the offset table, which is always the case for
        // output from encodeObject.
        var rootEnd = offsetTableOffset
        for (index in 0 until objectCount) {
            val offset = readUint(data, entryPosition(index), offsetIntSize).toInt()
            if (offset !in 8 until offsetTableOffset) return data
            if (offset > rootOffset) rootEnd = minOf(rootEnd, offset)
        }
        val rootLength = rootEnd - rootOffset
        if (rootLength <= 0) return data

        val output = data.copyOf()
        // These are the bytes from the header up to the root's start. They slide right by
        // rootLength to fill the gap the root leaves behind.
        val movedBefore = rootEnd - 8 - rootLength
        // Reads come from the untouched data and writes go to the copy, so the overlapping move
        // cannot overwrite its own source.
        System.arraycopy(data, rootOffset, output, 8, rootLength)
        System.arraycopy(data, 8, output, 8 + rootLength, movedBefore)

        // Object indices never change, only their offsets, so references inside containers stay
        // valid. Objects after the root keep their positions.
        for (index in 0 until objectCount) {
            val position = entryPosition(index)
            val offset = readUint(data, position, offsetIntSize).toInt()
            val newOffset = when {
                index == rootIndex -> 8
                offset < rootOffset -> offset + rootLength
                else -> offset
            }
            writeUint(output, newOffset.toLong(), offsetIntSize, position)
        }
        return output
    }

    // ---------- 平坦化 ----------

    /** 递归数一棵树总共有多少对象（每个容器自身也算一个）。 */
    private fun countObjects(value: Any?): Int = when (value) {
        is List<*> -> 1 + value.sumOf { countObjects(it) }
        is Map<*, *> -> 1 + value.keys.sumOf { countObjects(it) } + value.values.sumOf { countObjects(it) }
        else -> 1
    }

    /**
     * 把一个节点编码成一段对象字节，记入 [objects]，返回它的对象索引。
     * 容器的子节点先递归编码拿到各自的索引（必须在自己之前入表——父引用子，
     * 子的索引由此给出），所以子索引总是小于父索引。
     */
    private fun encodeObject(value: Any?, objects: MutableList<ByteArray>, total: Int): Int {
        // Marker bytes: 0x00 is null, 0x08 and 0x09 are false and true, and 0x23 is an 8-byte
        // double stored as its raw IEEE bits.
        val data: ByteArray = when (value) {
            null -> byteArrayOf(0x00)
            is Boolean -> if (value) byteArrayOf(0x09) else byteArrayOf(0x08)
            is Int -> encodeInt(value.toLong())
            is Long -> encodeInt(value)
            is Double -> byteArrayOf(0x23) + toBytes(java.lang.Double.doubleToRawLongBits(value), 8)
            is ByteArray -> withLength(0x40, value, value.size)
            is String -> encodeString(value)
            is List<*> -> {
                // Children are encoded before this container is added, so their indices are
                // already known and smaller than its own.
                val refs = value.map { encodeObject(it, objects, total) }
                withLength(0xA0, refsToBytes(refs, total), refs.size)
            }

            is Map<*, *> -> {
                // All key objects are appended before any value subtree, and each key must be a
                // String for this cast to succeed.
                val keyRefs = value.keys.map { encodeObject(it as String, objects, total) }
                val valRefs = value.values.map { encodeObject(it, objects, total) }
                // The count in the header is the number of entries, while the reference table
                // holds 2 × count refs: all keys, then all values in the same order.
                withLength(0xD0, refsToBytes(keyRefs + valRefs, total), value.size)
            }

            else -> throw IllegalArgumentException("不支持的 plist 类型 ${value.javaClass.simpleName}")
        }
        // Appending after the children is what makes the returned index equal the object's
        // position in the output.
        objects.add(data)
        return objects.size - 1
    }

    // ---------- 对象 ----------

    private fun encodeString(value: String): ByteArray {
        // 全部字符 < 0x80 时按 ASCII 串（0x5_）编码，否则按 UTF-16BE 串（0x6_）编码。
        val ascii = value.all { it.code < 0x80 }
        val bytes: ByteArray
        val header: Int
        // The round-trip check confirms that the ASCII bytes decode back to the same text before
        // the one-byte form is chosen.
        if (ascii && value.toByteArray(Charsets.US_ASCII).decodeToString() == value) {
            bytes = value.toByteArray(Charsets.US_ASCII)
            header = 0x50
        } else {
            bytes = value.toByteArray(Charsets.UTF_16BE)
            header = 0x60
        }
        // value.length is the right count for both branches, because ASCII bytes and UTF-16 code
        // units each number one per Char.
        return withLength(header, bytes, value.length)
    }

    /** 整数编码：根据值选择 1/2/4/8 字节大端。 */
    private fun encodeInt(value: Long): ByteArray {
        // Picks the narrowest unsigned width that holds a non-negative value, and negatives always
        // take 8 bytes; for example, 300 needs 2 bytes and becomes 0x11 0x01 0x2C.
        val size = when {
            value in 0L..0xFFL -> 1
            value in 0L..0xFFFFL -> 2
            value in 0L..0xFFFFFFFFL -> 4
            else -> 8
        }
        return byteArrayOf((0x10 or log2(size)).toByte()) + toBytes(value, size)
    }

    /** 给载荷带上 0x?_ 头与可能的长度字段（≤14 内联，≥15 用 marker|0xF 后跟 int 对象）。 */
    private fun withLength(marker: Int, payload: ByteArray, count: Int): ByteArray {
        // Example: a 3-element array gets just 0xA3, while a 20-element array gets 0xAF followed
        // by the int object 0x10 0x14 and then its payload.
        if (count < 15) return byteArrayOf((marker or count).toByte()) + payload
        val lengthBytes = encodeInt(count.toLong())
        return byteArrayOf((marker or 0xF).toByte()) + lengthBytes + payload
    }

    // ---------- 工具 ----------

    /** 把若干对象索引摊成 objectRefSize 字节/个的引用表（大端）。 */
    private fun refsToBytes(refs: List<Int>, objectCount: Int): ByteArray {
        // Recomputing the width from the same object total keeps it identical to the trailer's
        // objectRefSize.
        val refSize = intBytes(objectCount)
        val out = ByteArray(refs.size * refSize)
        refs.forEachIndexed { i, ref ->
            val v = ref.toLong()
            for (b in 0 until refSize) out[i * refSize + b] = (v ushr (8 * (refSize - 1 - b))).toByte()
        }
        return out
    }

    private fun toBytes(value: Long, size: Int): ByteArray = ByteArray(size) { i ->
        (value ushr (8 * (size - 1 - i))).toByte()
    }

    private fun writeUint(out: ByteArrayOutputStream, value: Long, size: Int) = out.write(toBytes(value, size))
    /**
     * In-place variant used by makeRootFirst to rewrite offset-table entries inside an existing
     * buffer.
     */
    private fun writeUint(out: ByteArray, value: Long, size: Int, offset: Int) {
        for (i in 0 until size) out[offset + i] = (value ushr (8 * (size - 1 - i))).toByte()
    }
    /**
     * Returns the smallest unsigned width whose range exceeds the value: 255 gives 1, 256 gives 2
     * and 65536 gives 4.
     */
    private fun intBytes(value: Int): Int = when {
        value < 1 shl 8 -> 1
        value < 1 shl 16 -> 2
        value.toLong() < 1L shl 32 -> 4
        else -> 8
    }

    /** 1/2/4/8 → 0/1/2/3。 */
    private fun log2(size: Int): Int = when (size) {
        1 -> 0
        2 -> 1
        4 -> 2
        else -> 3
    }

    /**
     * value is the decoded tree. note is null for a clean parse and describes the trimming when
     * recovery was needed.
     */
    class ParseResult(val value: Any?, val note: String?)

    /** 维修入口：整段 parse 失败时尝试裁掉尾部 1–8 字节重试，仍失败才抛原始错误。 */
    fun parseRecovered(bytes: ByteArray): ParseResult {
        /**
         * The return inside the lambda exits parseRecovered directly on success; otherwise the
         * captured throwable is kept for rethrowing.
         */
        val firstError = runCatching { return ParseResult(parse(bytes), null) }.exceptionOrNull()
            ?: IllegalArgumentException("解析失败")
        if (bytes.size >= 48) {
            // The trailer is read from the buffer's end, so trimming shifts where parse looks for
            // it. The first length that parses wins, and the loop stops before the input would
            // drop under parse's 40-byte minimum.
            for (drop in 1..8) {
                if (bytes.size - drop < 40) break
                runCatching { parse(bytes.copyOfRange(0, bytes.size - drop)) }.onSuccess {
                    return ParseResult(it, "尾部多 $drop 字节（裁掉后解析成功）")
                }
            }
        }
        /**
         * Failures that are not IllegalArgumentException are wrapped, so callers only ever see one
         * exception type.
         */
        throw firstError as? IllegalArgumentException
            ?: IllegalArgumentException("${firstError.javaClass.simpleName}: ${firstError.message}")
    }

    /**
     * 把一份 bplist00 字节反解成 Kotlin 值（[List]/[MutableMap]/[String]/
     * 整数/[Double]/[Boolean]/[ByteArray]/null）。[encode] 的近反函数。
     *
     * 字典键被统一转成 [String]（键为 null 时用 "#序号"）；解析失败抛
     * [IllegalArgumentException]，并做边界检查，避免坏报文引发越界崩溃。
     */
    fun parse(bytes: ByteArray): Any? {
        require(bytes.size >= 40) { "plist 太短（${bytes.size} 字节）" }
        require(bytes.copyOfRange(0, 8).contentEquals("bplist00".toByteArray(Charsets.US_ASCII))) {
            val head = bytes.take(8).joinToString(" ") { "%02x".format(it) }
            "不是 bplist00（首 8 字节 ${head}）"
        }
        // trailer 是 body 末尾 32 字节；以下字段读自其中
        val offsetIntSize = u8(bytes[bytes.size - 26])
        // Trailer fields sit at fixed distances from the end of the buffer, matching the layout
        // encode writes.
        val objectRefSize = u8(bytes[bytes.size - 25])
        val numObjects = readUint(bytes, bytes.size - 24, 8)
        val topObject = readUint(bytes, bytes.size - 16, 8)
        val offsetTableOffset = readUint(bytes, bytes.size - 8, 8)
        val trailer = "trailer{offsetIntSize=$offsetIntSize objectRefSize=$objectRefSize" +
            " numObjects=$numObjects topObject=$topObject offsetTableOffset=$offsetTableOffset" +
            " body=${bytes.size}B}"
        // Any width from 1 to 8 is accepted, not just powers of two, since readUint can read any
        // byte count in that range.
        require(offsetIntSize in 1..8 && objectRefSize in 1..8) {
            "trailer 字段不合法 $trailer"
        }
        require(numObjects in 1..MAX_OBJECTS) { "对象数非法 $trailer" }
        require(topObject < numObjects) { "根对象下标越界 $trailer" }
        // offsetTableOffset must leave room for the header plus at least one object byte, and the
        // whole table must end before the trailer. numObjects is capped, so the Long product
        // cannot overflow.
        require(offsetTableOffset >= 9 &&
            offsetTableOffset + numObjects * offsetIntSize <= bytes.size - 32) {
            "偏移表越界 $trailer"
        }

        // Individual offsets are not range-checked here. A bad one surfaces during parseObject as
        // an index exception and is converted below.
        val objectOffsets = IntArray(numObjects.toInt()) { i ->
            readUint(bytes, offsetTableOffset.toInt() + i * offsetIntSize, offsetIntSize).toInt()
        }
        // Every failure kind, including errors from huge lengths or reference cycles, is mapped to
        // IllegalArgumentException, so parseRecovered and other callers see a single failure type.
        try {
            return parseObject(bytes, objectOffsets[topObject.toInt()], objectRefSize, objectOffsets)
        } catch (e: IllegalArgumentException) {
            throw e
        } catch (e: IndexOutOfBoundsException) {
            throw IllegalArgumentException("读取越界（$trailer，${e.message}）")
        } catch (e: NegativeArraySizeException) {
            throw IllegalArgumentException("长度字段为负（$trailer）")
        } catch (e: OutOfMemoryError) {
            throw IllegalArgumentException("长度字段过大（$trailer）")
        } catch (e: StackOverflowError) {
            throw IllegalArgumentException("对象引用成环或嵌套过深（$trailer）")
        }
    }

    private fun parseObject(bytes: ByteArray, offset: Int, refSize: Int, offsets: IntArray): Any? {
        // The high nibble selects the object type, and the low nibble carries a size or an inline
        // count.
        val marker = u8(bytes[offset])
        val type = marker ushr 4
        val info = marker and 0xF
        return when (type) {
            0x0 -> when (info) {
                0x8 -> false
                0x9 -> true
                else -> null // 0x0（null）、0xF（fill byte）
            }
            // The width is 1 shl info, so info 0..3 gives 1, 2, 4 or 8 bytes; larger info values
            // exceed readUint's 8-byte limit and fail there. The value is read as unsigned.
            0x1 -> readUint(bytes, offset + 1, 1 shl info) // 整数，按需扩展到 Long
            0x2 -> when (info) { // 实数
                2 -> Float.fromBits(readUint(bytes, offset + 1, 4).toInt()).toDouble()
                3 -> java.lang.Double.longBitsToDouble(readUint(bytes, offset + 1, 8))
                else -> null
            }
            0x3 -> java.lang.Double.longBitsToDouble(readUint(bytes, offset + 1, 8)) // 裸 double
            0x4 -> { // 字节
                val (length, start) = elementCount(bytes, offset, info)
                bytes.copyOfRange(start, start + length)
            }
            0x5 -> { // ASCII 串
                val (length, start) = elementCount(bytes, offset, info)
                String(bytes, start, length, Charsets.US_ASCII)
            }
            0x6 -> { // UTF-16BE 串
                val (length, start) = elementCount(bytes, offset, info)
                // For UTF-16 the stored count is in code units, so the byte span is twice the
                // length.
                String(bytes, start, length * 2, Charsets.UTF_16BE)
            }
            0x7 -> { // UTF-8 串
                val (length, start) = elementCount(bytes, offset, info)
                String(bytes, start, length, Charsets.UTF_8)
            }
            0x8 -> { // UID
                // info holds the UID width minus one, so a 0x80 marker reads a single byte.
                readUint(bytes, offset + 1, info + 1)
            }
            // Arrays and sets both decode to a List. Each reference is resolved through the offset
            // table and parsed recursively, so a shared object is decoded once per reference.
            0xA, 0xC -> { // 数组 / 集合
                val (count, start) = elementCount(bytes, offset, info)
                List(count) { i ->
                    parseObject(bytes, offsets[readUint(bytes, start + i * refSize, refSize).toInt()], refSize, offsets)
                }
            }
            0xB -> { // 原样取出 info+1 字节（不超过报文末尾）
                val size = info + 1
                bytes.copyOfRange(offset + 1, minOf(offset + 1 + size, bytes.size))
            }
            0xD -> { // 字典：键引用表之后紧跟值引用表
                val (count, start) = elementCount(bytes, offset, info)
                val map = LinkedHashMap<String, Any?>(count)
                for (i in 0 until count) {
                    val keyRef = readUint(bytes, start + i * refSize, refSize).toInt()
                    val valueRef = readUint(bytes, start + (count + i) * refSize, refSize).toInt()
                    val key = parseObject(bytes, offsets[keyRef], refSize, offsets)
                    // Keys are converted to strings, and a null key becomes "#i" using its entry
                    // position. Keys that convert to the same string overwrite the earlier value
                    // while keeping its insertion slot in the LinkedHashMap.
                    map[key?.toString() ?: "#$i"] =
                        parseObject(bytes, offsets[valueRef], refSize, offsets)
                }
                map
            }
            else -> null // 其余类型返回 null
        }
    }

    /**
     * 取对象的 (元素数/字节数, 载荷起始)。info=0xF 时长度是紧随其后的整数对象；
     * 要求那是个真正的 Int 对象（type 0x1）——其它类型照常解析会把垃圾当长度，
     * 导致读取越界崩溃，这里直接判坏。
     */
    private fun elementCount(bytes: ByteArray, offset: Int, info: Int): Pair<Int, Int> {
        // Counts 0..14 are stored inline, and the payload starts right after the marker.
        if (info != 0xF) return info to (offset + 1)
        require(offset + 1 < bytes.size) { "长度字节缺失（offset=$offset body=${bytes.size}B）" }
        val lengthMarker = u8(bytes[offset + 1])
        require(lengthMarker ushr 4 == 0x1) {
            "期望长度 int 对象，得到 0x${lengthMarker.toString(16)}" +
                "（offset=$offset 上下文=${bytes.copyOfRange(offset, minOf(offset + 8, bytes.size)).joinToString(" ") { "%02x".format(it) }}）"
        }
        // Example: 0x5F 0x10 0x14 gives width 1, count 20 and a payload starting at offset + 3.
        val width = 1 shl (lengthMarker and 0xF)
        val count = readUint(bytes, offset + 2, width)
        // An 8-byte length with the top bit set reads as a negative Long, so it is rejected here
        // along with oversize counts.
        require(count in 0..MAX_OBJECTS) { "长度字段非法（count=$count offset=$offset）" }
        return count.toInt() to (offset + 2 + width)
    }

    /** 读 [size] 字节大端无符号整数；越界抛 [IllegalArgumentException]（不是裸
     * 的 IndexOutOfBounds）——损坏报文的失败路径要一致可识别，见 [parse]。 */
    private fun readUint(bytes: ByteArray, offset: Int, size: Int): Long {
        require(size in 0..8) { "读取宽度非法（size=$size offset=$offset）" }
        require(offset >= 0 && offset + size <= bytes.size) {
            "读取越界（offset=$offset size=$size body=${bytes.size}B）——" +
                "trailer 与报文实际长度不一致时会出现"
        }
        var value = 0L
        // Bytes are combined big-endian after each is masked to 0..255, so 0x01 0x2C yields 300.
        // An 8-byte value with the top bit set comes out negative.
        for (i in 0 until size) value = (value shl 8) or u8(bytes[offset + i]).toLong()
        return value
    }

    /**
     * Masks away sign extension, so the byte 0xFF becomes 255 rather than -1.
     */
    private fun u8(b: Byte): Int = b.toInt() and 0xFF
}
