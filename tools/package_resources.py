#!/usr/bin/env python3
"""Packages the app's resources with Debian's aapt so that every id is the one R.java gives.

aapt v1 always puts an (empty) attr type at 0x7f01, while R.java starts with color at 0x7f01.
So res/ is staged with public.xml's type ids raised by one, aapt packages it, and then the
package is patched: the empty attr type is dropped, the other types move down by one and every
0x7fTTxxxx reference in resources.arsc and in the compiled XML files moves with them.
This holds while the app defines no attr of its own.

usage: package_resources.py SRC_MAIN FRAMEWORK_RES_APK OUT_APK
"""
import os
import re
import shutil
import struct
import subprocess
import sys
import tempfile
import zipfile

RES_TABLE, RES_XML, STRING_POOL = 0x0002, 0x0003, 0x0001
PACKAGE, TYPE, TYPE_SPEC = 0x0200, 0x0201, 0x0202
XML_START_ELEMENT, XML_CDATA = 0x0102, 0x0104
REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def lower(ref):
    """0x7fTTxxxx with TT >= 2 moves down one type; anything else stays."""
    if ref >> 24 == 0x7F and (ref >> 16) & 0xFF >= 2:
        return ref - 0x10000
    return ref


def patch_value(buf, at):
    """Patches the Res_value at offset at (size u16, res0 u8, dataType u8, data u32)."""
    if buf[at + 3] in REF_TYPES:
        data = struct.unpack_from('<I', buf, at + 4)[0]
        struct.pack_into('<I', buf, at + 4, lower(data))


def chunks(buf, start, end):
    at = start
    while at < end:
        kind, header, size = struct.unpack_from('<HHI', buf, at)
        yield at, kind, header, size
        at += size


def read_pool(buf, at):
    _, header, size, count, _, flags, strings_start, _ = struct.unpack_from('<HHIIIIII', buf, at)
    utf8 = flags & 0x100
    offsets = struct.unpack_from('<%dI' % count, buf, at + header)
    out = []
    for off in offsets:
        p = at + strings_start + off
        if utf8:
            p += 2 if buf[p] & 0x80 else 1  # character count
            n = buf[p]
            if n & 0x80:
                n = ((n & 0x7F) << 8) | buf[p + 1]
                p += 1
            out.append(bytes(buf[p + 1:p + 1 + n]).decode('utf-8'))
        else:
            n = struct.unpack_from('<H', buf, p)[0]
            if n & 0x8000:
                n = ((n & 0x7FFF) << 16) | struct.unpack_from('<H', buf, p + 2)[0]
                p += 2
            out.append(bytes(buf[p + 2:p + 2 + 2 * n]).decode('utf-16-le'))
    return out


def write_pool(strings):
    """A UTF-16 string pool without styles."""
    data = b''
    offsets = []
    for s in strings:
        offsets.append(len(data))
        units = s.encode('utf-16-le')
        data += struct.pack('<H', len(units) // 2) + units + b'\0\0'
    while len(data) % 4:
        data += b'\0'
    header = 28
    strings_start = header + 4 * len(strings)
    size = strings_start + len(data)
    return struct.pack('<HHIIIIII', STRING_POOL, header, size, len(strings), 0, 0, strings_start, 0) \
        + struct.pack('<%dI' % len(strings), *offsets) + data


def patch_type(buf, at, header):
    entry_count, entries_start = struct.unpack_from('<II', buf, at + 12)
    for i in range(entry_count):
        off = struct.unpack_from('<I', buf, at + header + 4 * i)[0]
        if off == 0xFFFFFFFF:
            continue
        e = at + entries_start + off
        size, flags = struct.unpack_from('<HH', buf, e)
        if flags & 0x0001:  # map entry: parent, count, then (name, value) pairs
            parent, count = struct.unpack_from('<II', buf, e + 8)
            struct.pack_into('<I', buf, e + 8, lower(parent))
            m = e + size
            for _ in range(count):
                name = struct.unpack_from('<I', buf, m)[0]
                struct.pack_into('<I', buf, m, lower(name))
                patch_value(buf, m + 4)
                m += 12
        else:
            patch_value(buf, e + size)


def patch_package(buf, at, header, size):
    type_strings_off, _, key_strings_off = struct.unpack_from('<III', buf, at + 268)
    types = read_pool(buf, at + type_strings_off)
    if not types or types[0] != 'attr':
        raise SystemExit('expected aapt to put attr first, found %r' % types[:1])
    key_pool_size = struct.unpack_from('<I', buf, at + key_strings_off + 4)[0]
    key_pool = bytes(buf[at + key_strings_off:at + key_strings_off + key_pool_size])
    body = b''
    for c_at, kind, c_header, c_size in chunks(buf, at + header, at + size):
        if kind in (TYPE, TYPE_SPEC):
            if buf[c_at + 8] == 1:
                if kind == TYPE:
                    raise SystemExit('the app defines an attr: the type-id fix does not hold')
                continue
            if kind == TYPE:
                patch_type(buf, c_at, c_header)
            buf[c_at + 8] -= 1
            body += bytes(buf[c_at:c_at + c_size])
        elif kind != STRING_POOL:
            body += bytes(buf[c_at:c_at + c_size])
    type_pool = write_pool(types[1:])
    head = bytearray(buf[at:at + header])
    total = header + len(type_pool) + len(key_pool) + len(body)
    struct.pack_into('<I', head, 4, total)
    struct.pack_into('<III', head, 268, header, len(types) - 1, header + len(type_pool))
    return bytes(head) + type_pool + key_pool + body


def patch_arsc(data):
    buf = bytearray(data)
    _, header, _ = struct.unpack_from('<HHI', buf, 0)
    out = b''
    for at, kind, c_header, size in chunks(buf, header, len(buf)):
        out += patch_package(buf, at, c_header, size) if kind == PACKAGE else bytes(buf[at:at + size])
    head = bytearray(buf[:header])
    struct.pack_into('<I', head, 4, header + len(out))
    return bytes(head) + out


def patch_xml(data):
    buf = bytearray(data)
    kind, header, _ = struct.unpack_from('<HHI', buf, 0)
    if kind != RES_XML:
        return data
    for at, c_kind, c_header, size in chunks(buf, header, len(buf)):
        ext = at + c_header
        if c_kind == XML_START_ELEMENT:
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(attr_count):
                patch_value(buf, ext + attr_start + i * attr_size + 12)
        elif c_kind == XML_CDATA:
            patch_value(buf, ext + 4)
    return bytes(buf)


def raise_public(path):
    text = open(path, encoding='utf-8').read()
    raised = re.sub(r'0x7f([0-9a-fA-F]{2})([0-9a-fA-F]{4})',
                    lambda m: '0x7f%02x%s' % (int(m.group(1), 16) + 1, m.group(2)), text)
    open(path, 'w', encoding='utf-8').write(raised)


def main(src, framework, out):
    with tempfile.TemporaryDirectory() as tmp:
        res = os.path.join(tmp, 'res')
        shutil.copytree(os.path.join(src, 'res'), res)
        raise_public(os.path.join(res, 'values', 'public.xml'))
        raw = os.path.join(tmp, 'raw.ap_')
        subprocess.run(['aapt', 'package', '-f', '-M', os.path.join(src, 'AndroidManifest.xml'), '-S', res,
                        '-A', os.path.join(src, 'assets'), '-I', framework, '-F', raw], check=True)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with zipfile.ZipFile(raw) as zin, zipfile.ZipFile(out, 'w') as zout:
            for item in zin.infolist():
                data = zin.read(item)
                if item.filename == 'resources.arsc':
                    data = patch_arsc(data)
                elif item.filename.endswith('.xml'):
                    data = patch_xml(data)
                zout.writestr(item, data)


if __name__ == '__main__':
    if len(sys.argv) != 4:
        raise SystemExit(__doc__)
    main(*sys.argv[1:])
