"""Debian's aapt numbers the attr type 0x01 even when it is empty, so drawables land at 0x7f02xxxx
while R.java names them 0x7f01xxxx. This moves attr last in the .ap_ (resources.arsc and the
compiled manifest's references), shifting the other types down by one."""
import struct, sys, zipfile

def remap(type_id, count):
    return count if type_id == 1 else type_id - 1

def fix_table(data):
    data = bytearray(data)
    header_size = struct.unpack_from('<H', data, 2)[0]
    at = header_size
    count = 0
    while at < len(data):
        kind, head, size = struct.unpack_from('<HHI', data, at)
        if kind == 0x0200:
            type_strings = at + struct.unpack_from('<I', data, at + 268)[0]
            count, _, _, _, _ = struct.unpack_from('<IIIII', data, type_strings + 8)
            offsets = type_strings + struct.unpack_from('<H', data, type_strings + 2)[0]
            old = list(struct.unpack_from('<%dI' % count, data, offsets))
            struct.pack_into('<%dI' % count, data, offsets, *(old[1:] + old[:1]))
            chunk = at + head
            while chunk < at + size:
                ckind, chead, csize = struct.unpack_from('<HHI', data, chunk)
                if ckind in (0x0201, 0x0202):
                    data[chunk + 8] = remap(data[chunk + 8], count)
                chunk += csize
        at += size
    return bytes(data), count

def fix_references(data, count):
    data = bytearray(data)
    for i in range(len(data) - 7):
        if data[i:i + 4] == b'\x08\x00\x00\x01' and data[i + 7] == 0x7f:
            data[i + 6] = remap(data[i + 6], count)
    return bytes(data)

path = sys.argv[1]
with zipfile.ZipFile(path) as source:
    entries = [(info, source.read(info)) for info in source.infolist()]
table, count = fix_table(next(d for i, d in entries if i.filename == 'resources.arsc'))
with zipfile.ZipFile(path, 'w') as target:
    for info, data in entries:
        if info.filename == 'resources.arsc':
            data = table
        elif info.filename == 'AndroidManifest.xml':
            data = fix_references(data, count)
        target.writestr(info, data)
