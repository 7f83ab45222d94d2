#!/usr/bin/perl
# Writes a country database in the MaxMind DB format, as MaxMindGeoIpLookup reads it, from a file of
# address ranges ("network,ISO code,country name" a line, "#" starting a comment), with Debian's
# libmaxmind-db-writer-perl. Usage: write-mmdb.pl RANGES OUT.mmdb
use strict;
use warnings;
use MaxMind::DB::Writer::Tree;

my ($ranges, $out) = @ARGV;
my %types = (country => 'map', iso_code => 'utf8_string', names => 'map', en => 'utf8_string');
my $tree = MaxMind::DB::Writer::Tree->new(
    ip_version               => 6,
    record_size              => 24,
    database_type            => 'GeoLite2-Country',
    languages                => ['en'],
    description              => { en => 'Countries of the address ranges in ' . $ranges },
    remove_reserved_networks => 0,
    map_key_type_callback    => sub { $types{ $_[0] } },
);
open(my $in, '<', $ranges) or die "$ranges: $!";
while (my $line = <$in>) {
    chomp $line;
    next if $line =~ /^\s*(#|$)/;
    my ($network, $iso, $name) = split /\s*,\s*/, $line, 3;
    $tree->insert_network($network, { country => { iso_code => $iso, names => { en => $name } } });
}
open(my $fh, '>:raw', $out) or die "$out: $!";
$tree->write_tree($fh);
close($fh) or die "$out: $!";
