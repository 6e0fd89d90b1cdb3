#!/usr/bin/perl
# Stand-in for MaxMind's GeoIP2/GeoLite2 databases, which cannot be had here: writes one small
# City database (City.mmdb beside this script) that answers both GeoIpUtil's country and city
# lookups for the documentation addresses GeoIpUtil.main asks about. 203.0.113.6 is left out on
# purpose, so the not-found path shows. Needs Debian's libmaxmind-db-writer-perl; the written file
# is committed, so builds and tests need no Perl.
use strict;
use warnings;
use File::Basename qw(dirname);
use MaxMind::DB::Writer::Tree;

my %types = (
    city => 'map', country => 'map', location => 'map', names => 'map',
    en => 'utf8_string', iso_code => 'utf8_string',
    latitude => 'double', longitude => 'double', accuracy_radius => 'uint16',
);
my $tree = MaxMind::DB::Writer::Tree->new(
    ip_version               => 4,
    record_size              => 24,
    database_type            => 'GeoLite2-City',
    languages                => ['en'],
    description              => { en => 'Stand-in City database for tests' },
    remove_reserved_networks => 0,
    map_key_type_callback    => sub { $types{ $_[0] } },
);

# address => [country code, country name, city, latitude, longitude, accuracy radius in km]
my %places = (
    1 => [ 'DE', 'Germany',        'Berlin',    52.5200,  13.4050,  20 ],
    2 => [ 'FR', 'France',         'Paris',     48.8566,   2.3522,  10 ],
    3 => [ 'JP', 'Japan',          'Tokyo',     35.6762, 139.6503,  50 ],
    4 => [ 'BR', 'Brazil',         'Recife',    -8.0476, -34.8770, 100 ],
    5 => [ 'CA', 'Canada',         'Toronto',   43.6532, -79.3832,  25 ],
    7 => [ 'AU', 'Australia',      'Perth',    -31.9523, 115.8613, 200 ],
    8 => [ 'NO', 'Norway',         'Bergen',    60.3913,   5.3221,   5 ],
);
for my $n (sort keys %places) {
    my ($code, $country, $city, $lat, $long, $radius) = @{ $places{$n} };
    $tree->insert_network("203.0.113.$n/32", {
        country  => { iso_code => $code, names => { en => $country } },
        city     => { names => { en => $city } },
        location => { latitude => $lat, longitude => $long, accuracy_radius => $radius },
    });
}

open my $fh, '>:raw', dirname(__FILE__) . '/City.mmdb' or die "Cannot write City.mmdb: $!";
$tree->write_tree($fh);
close $fh;
